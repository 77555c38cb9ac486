/*
 * Turns ImageCapture's in-memory capture callback into a coroutine result: success resumes the
 * continuation with the captured ImageProxy, and an error resumes it with the
 * ImageCaptureException. Whoever receives the ImageProxy must close it.
 */
package ru.valdetix.easymerch2.camerapreview2

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PhotoCaptureCallback(
    private val cont: CancellableContinuation<ImageProxy>
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        cont.resume(image)
    }

    override fun onError(exception: ImageCaptureException) {
        cont.resumeWithException(exception)
    }
}
