// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Host memory for one tensor of a CompiledModel, found by its index in the model. */
class TensorBuffer internal constructor(internal val index: Int, size: Int) : AutoCloseable {
    internal val data: ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
    private var closed = false

    private fun target(bytes: Int): ByteBuffer {
        if (closed) throw LiteRtException("tensor_buffer_closed")
        if (bytes > data.capacity()) throw LiteRtException("tensor_buffer_overflow: $bytes > ${data.capacity()}")
        return data.duplicate().order(ByteOrder.nativeOrder())
    }

    fun writeInt8(values: ByteArray) { target(values.size).put(values) }
    fun writeInt(values: IntArray) { target(values.size * 4).asIntBuffer().put(values) }
    fun writeFloat(values: FloatArray) { target(values.size * 4).asFloatBuffer().put(values) }
    fun writeLong(values: LongArray) { target(values.size * 8).asLongBuffer().put(values) }

    fun readInt8(): ByteArray = ByteArray(data.capacity()).also { target(0).get(it) }
    fun readInt(): IntArray = target(0).asIntBuffer().let { IntArray(it.remaining()).also { a -> it.get(a) } }
    fun readFloat(): FloatArray = target(0).asFloatBuffer().let { FloatArray(it.remaining()).also { a -> it.get(a) } }
    fun readLong(): LongArray = target(0).asLongBuffer().let { LongArray(it.remaining()).also { a -> it.get(a) } }
    fun readBoolean(): BooleanArray = readInt8().let { b -> BooleanArray(b.size) { b[it].toInt() != 0 } }

    override fun close() {
        closed = true
    }
}
