/*
 * Supplies helpers for the LiteRT runtime: fixed-size rechunking of byte buffers, sequence
 * caching, optional typed reads from JSON options, and recursively marking files executable.
 */
package ru.valdetix.easymerch2.litertruntime

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import ru.valdetix.easymerch2.nativeresizer.NativeResizer

/**
 * Copies bytes by temporarily narrowing each input's limit so that put takes only what fits, then
 * restores the limit, which leaves the inputs consumed. For example, chunkSize 4 with inputs of 3
 * and 3 bytes yields a chunk of 4 and then one of 2. The same buffer is yielded each time and
 * cleared when iteration resumes, so a consumer must use each chunk before asking for the next.
 */
fun Sequence<ByteBuffer>.rechunk(
    chunkSize: Int,
    order: ByteOrder = ByteOrder.nativeOrder()
): Sequence<ByteBuffer> = sequence<ByteBuffer> {
    // This check runs lazily, when iteration starts, not when rechunk is called.
    if (chunkSize <= 0) {
        throw LiteRTRuntimeException("chunk_size_is_incorrect: $chunkSize")
    }
    var buffer = ByteBuffer.allocate(chunkSize).order(order)

    for (input in this@rechunk) {
        while (input.hasRemaining()) {
            val toCopy = min(input.remaining(), buffer.remaining())
            val limit = input.limit()
            input.limit(input.position() + toCopy)
            buffer.put(input)
            input.limit(limit)

            if (!buffer.hasRemaining()) {
                buffer.flip()
                yield(buffer)             // give full chunk to the consumer
                buffer.clear()
            }
        }
    }

    // if there are unread bytes left in buffer
    if (buffer.position() > 0) {
        buffer.flip()
        yield(buffer) // partial chunk
    }
}

// Преобразует последовательность в CachedSequence (запоминает)
fun <T> Sequence<T>.cached(): CachedSequence<T> {
    return CachedSequence(this)
}

// JSON

inline fun <T> JSONArray.map(method: JSONArray.(index: Int) -> T): List<T> {
    return  (0 until this.length()).map { method(it) }
}

fun Sequence<LiteRTTensor>.infoJSON(): JSONArray {
    return JSONArray(map { it.infoJSON() }.toList())
}

fun JSONObject.bool(key: String): Boolean? {
    if (!has(key)) {
        return null
    }
    return getBoolean(key)
}

fun JSONObject.int(key: String): Int? {
    if (!has(key)) {
        return null
    }
    return getInt(key)
}

fun JSONObject.str(key: String): String? {
    if (!has(key)) {
        return null
    }
    return getString(key)
}

fun JSONObject.rotation(key: String): NativeResizer.Rotation? {
    if (!has(key)) {
        return null
    }
    val int = int(key)
    if (int != null) {
        // A number that matches no rotation value also gives null.
        return NativeResizer.Rotation.entries.firstOrNull { it.value == int }
    }
    return null
}

inline fun <reified T : Enum<T>> JSONObject.enum(key: String): T? {
    if (!has(key)) {
        return null
    }
    val str = getString(key)
    // A present name must match an entry exactly, or enumValueOf throws.
    return enumValueOf<T>(str)
}

// Разрешить исполнить файл
fun setExecutable(file: File) {
    file.setExecutable(true)
    if (file.isDirectory) {
        file.listFiles()?.forEach(::setExecutable)
    }
}
