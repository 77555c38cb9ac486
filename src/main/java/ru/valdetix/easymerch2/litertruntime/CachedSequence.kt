/*
 * Wraps a sequence so it can be iterated many times while the source is walked only once: values
 * are stored in a shared list as they are first pulled. Each new iterator first replays that list,
 * then pulls further values from the single source iterator.
 */
package ru.valdetix.easymerch2.litertruntime

class CachedSequence<T>(private val source: Sequence<T>) : Sequence<T> {
    private val cache = mutableListOf<T>()
    /**
     * Being lazy, the source is not touched until some iterator first needs a value beyond the
     * cache.
     */
    private val sourceIterator by lazy { source.iterator() }

    val cachedValues: List<T> get() = cache

    override fun iterator(): Iterator<T> {
        return object : Iterator<T> {
            private var index = 0

            override fun hasNext(): Boolean {
                return index < cache.size || sourceIterator.hasNext()
            }

            override fun next(): T {
                // If one iterator has read 3 values, a second replays those 3 from cache and then
                // pulls the 4th from the source.
                return if (index < cache.size) {
                    cache[index++]
                } else {
                    val value = sourceIterator.next()
                    cache.add(value)
                    index++
                    value
                }
            }
        }
    }
}
