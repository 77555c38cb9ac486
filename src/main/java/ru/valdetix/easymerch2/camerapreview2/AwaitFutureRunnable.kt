package ru.valdetix.easymerch2.camerapreview2

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AwaitFutureRunnable(
    private val future: ListenableFuture<Any?>,
    private val cont: CancellableContinuation<Any?>
) : Runnable {
    override fun run() {
        val result = try {
            // Runs once the future is done; otherwise get() blocks the executing thread.
            future.get()
        } catch (exception: Exception) {
            cont.resumeWithException(exception)
            // Returning skips the second resume below, which would throw IllegalStateException.
            return
        }
        cont.resume(result)
    }

}
