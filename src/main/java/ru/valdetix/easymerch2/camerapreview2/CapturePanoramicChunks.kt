/*
 * Builds a panorama strip by capturing chunksAmount photos in turn, drawing each photo's cropRect
 * region into the next chunkSize-wide column of the shared canvas, and waiting intervalMs between
 * shots. x is shared with the caller, so afterwards it holds the next free column.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.graphics.Canvas
import android.graphics.Rect
import androidx.camera.core.ImageCapture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun Camera2.capturePanoramicChunks(
    chunksAmount: Int,
    imageCapture: ImageCapture,
    x: Ref.IntRef,
    chunkSize: Int,
    cropRect: Rect,
    canvas: Canvas,
    intervalMs: Long
) {

    repeat(chunksAmount) {
        val bitmap = getPhotoBitmap(imageCapture)

        // With x at 0 and chunkSize 200, the first chunk fills columns 0 to 200 and the second 200
        // to 400.
        val rect = Rect(
            x.element,
            0,
            x.element + chunkSize,
            cropRect.height()
        )


        canvas.drawBitmap(
            bitmap,
            cropRect,
            rect,
            null
        )

        bitmap.recycle()

        x.element += chunkSize

        delay(
            intervalMs
        )
    }

    // If the coroutine is cancelled during delay, this line is not reached.
    panoramicPhotoJob = null

}
