/*
 * Hands a ProcessCameraProvider future's value to a waiting coroutine: run() calls the blocking
 * get(), so it should run once the future has completed, and then resumes the continuation with
 * the provider.
 */
package ru.valdetix.easymerch2.camerapreview2

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetCameraProviderRunnable(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        cont.resume(future.get())
    }

}
