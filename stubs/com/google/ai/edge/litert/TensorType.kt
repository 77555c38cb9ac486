// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

class TensorType(val elementType: ElementType, val layout: Layout?) {
    enum class ElementType(val byteSize: Int) {
        INT8(1),
        INT(4),
        FLOAT(4),
        INT64(8),
        BOOLEAN(1),
    }

    /** Dimensions as the model declares them, -1 for a dynamic one; a dense layout has no strides. */
    class Layout(val dimensions: List<Int>, val strides: List<Int> = emptyList()) {
        val rank: Int get() = dimensions.size
    }
}
