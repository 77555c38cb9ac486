/*
 * Bridges a Guava ListenableFuture to a suspended coroutine: run() calls the blocking get(), then
 * resumes the continuation with the value or with the failure. If it runs before the future
 * completes, it blocks its thread.
 */
package ru.valdetix.easymerch2.camerapreview2

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AwaitFutureRunnable(
    private val future: ListenableFuture<Any?>,
    private val cont: CancellableContinuation<Any?>
) : Runnable {
    override fun run() {
        val result = try {
            future.get()
        } catch (exception: Exception) {
            // get() wraps the future's own failure, which is what the caller is given.
            cont.resumeWithException((exception as? ExecutionException)?.cause ?: exception)
            // The early return keeps the continuation from also being resumed with a result.
            return
        }
        cont.resume(result)
    }

}
