@file:JvmName("TFLiteRuntimeKt")

package ru.valdetix.easymerch2.tfliteruntime

import java.nio.ByteBuffer

/** Concatenate a list of byte-buffers. */
fun concatBuffers(buffers: List<ByteBuffer>): ByteBuffer {
    // Example: buffers with 3 and 5 bytes remaining give an 8-byte result. An empty list gives a
    // zero-capacity buffer.
    val totalSize = buffers.fold(0) { s, b -> s + b.remaining() }
    val buffer = ByteBuffer.allocate(totalSize)
    if(buffers.isNotEmpty()) {
        buffer.order(buffers[0].order())
    }
    // put() reads each source from its position to its limit and advances it.
    buffers.forEach { buffer.put(it) }
    // Rewinding makes the result readable from index 0.
    buffer.rewind()
    return buffer
}
