/*
 * Loads an image from a URL on first use, rotates it by rotation degrees, caches the bitmap and
 * turns it into processed TensorImages. tensorImages yields one image for the whole bitmap when
 * boxes is null, or one image per box cut from the rotated bitmap, and frees the cache once the
 * last image is yielded. An iteration started after that opens the URL again.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import java.net.URL
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage

class TFLiteImage(
    private val url: URL,
    private val processor: ImageProcessor
) {

    var rotation: Float = 0f
    /**
     * Boxes are in the rotated bitmap's coordinates and must lie inside it, or Bitmap.createBitmap
     * throws.
     */
    var boxes: List<Rect>? = null

    /**
     * The sequence is lazy: nothing loads until the first element is requested, and clear() runs
     * only if the consumer reads past the last image.
     */
    val tensorImages: Iterable<TensorImage> = Iterable { sequence {
        val bitmap = getBitmap()
        val boxes = boxes
        if(boxes == null){
            val image = processBitmap(bitmap)
            clear()
            yield(image)
        } else {
            boxes.forEach { box ->
                val boxedBitmap = Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height())
                val image = processBitmap(boxedBitmap)
                // A box over the whole image gives the cached bitmap itself, which later boxes need.
                if (boxedBitmap !== bitmap) boxedBitmap.recycle()
                yield(image)
            }
            clear()
        }
    }.iterator() }

    private var cachedBitmap: Bitmap? = null

    /**
     * rotation is applied only when the bitmap is loaded, so it must be set before first use or
     * after clear().
     */
    fun getBitmap() : Bitmap = cachedBitmap ?: createBitmap()

    private fun createBitmap() : Bitmap {
        val connection = url.openConnection()
        val stream = connection.getInputStream()
        val bitmap = BitmapFactory.decodeStream(stream)
        stream.close()
        val rotatedBitmap = if(rotation != 0f){
            val matrix = Matrix().apply {
                postRotate(rotation)
            }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { bitmap.recycle() }
        } else bitmap
        cachedBitmap = rotatedBitmap
        return rotatedBitmap
    }

    internal fun processBitmap(bitmap: Bitmap): TensorImage {
        val image = TensorImage.fromBitmap(bitmap)
        return processor.process(image)
    }

    fun clear(){
        cachedBitmap?.recycle()
        cachedBitmap = null
    }

}
