// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

class LiteRtException(message: String, cause: Throwable? = null) : Exception(message, cause)
