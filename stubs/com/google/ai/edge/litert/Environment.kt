// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The CPU runtime needs none of the options that an environment is created with. */
class Environment private constructor(private val handle: Long) : AutoCloseable {
    enum class Option(val value: Int) {
        CompilerPluginLibraryDir(0),
        DispatchLibraryDir(1),
    }

    val availableAccelerators: Set<Accelerator>
        get() = if (handle in created) setOf(Accelerator.CPU) else throw LiteRtException("environment_closed")

    override fun close() {
        created.remove(handle)
    }

    companion object {
        private val lastHandle = AtomicLong()
        private val created = ConcurrentHashMap.newKeySet<Long>()

        private fun nativeCreate(keys: IntArray, values: Array<String>): Long {
            if (keys.size != values.size) throw LiteRtException("environment_options_mismatch")
            val handle = lastHandle.incrementAndGet()
            created.add(handle)
            return handle
        }
    }
}
