/*
 * Connects CameraX's image-saved callbacks to a suspended coroutine, resuming it with the
 * saved-file results or the capture exception, and plays the shutter sound when capture starts.
 */
package ru.valdetix.easymerch2.camerapreview2

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class TakePictureCallback(private val cont: CancellableContinuation<ImageCapture.OutputFileResults>, private val previewOptions: Camera2.PreviewOptions, private val camera: Camera2): ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        cont.resume(outputFileResults)
    }

    /**
     * The caller's await rethrows this ImageCaptureException.
     */
    override fun onError(exception: ImageCaptureException) {
        cont.resumeWithException(exception)
    }

    /**
     * Runs when capture begins, so the sound plays before saving finishes.
     */
    override fun onCaptureStarted() {
        if (!previewOptions.disableShutterSound) {
            // play the shutter sound unless it is disabled
            camera.playShutterSound()
        }
    }
}
