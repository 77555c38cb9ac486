/*
 * Runnable that completes a suspended coroutine with the result of block, or resumes it with the
 * Exception that block threw.
 */
package ru.valdetix.easymerch2.camerapreview2

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class RunOnUiThreadRunnable<T>(private val cont: CancellableContinuation<T>, private val block: () -> T) : Runnable {

    override fun run() {
        try {
            // block runs on whichever thread executes run, and the waiting coroutine resumes only
            // after it finishes.
            cont.resume(block())
        } catch (ex: Exception) {
            cont.resumeWithException(ex)
        }
    }
}
