// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

import android.content.Context

class BuiltinNpuAcceleratorProvider(private val context: Context) {
    /** No NPU is present on this device. */
    fun isDeviceSupported(): Boolean = false

    val isLibraryReady: Boolean get() = false
}
