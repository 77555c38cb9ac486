/*
 * Letterboxes an image into a fixed targetWidth by targetHeight image: it scales by one factor so
 * the whole image fits, then ResizeWithCropOrPadOp pads the short side up to the target. apply()
 * picks the path by direction: shrinking goes through getScaledBitmap's block averaging, and
 * enlarging goes through a bilinear ResizeOp pipeline that createProcessor() builds for each input
 * size. Both paths share getScaledSize(), so inverseTransform() can use the bilinear pipeline to
 * map points back whichever path ran.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.util.Size
import org.tensorflow.lite.support.image.ImageOperator
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeOp.ResizeMethod
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp
import kotlin.math.floor
import kotlin.math.min

class ResizeWithScaleAndPadOp(
    private val targetHeight: Int,
    private val targetWidth: Int
) : ImageOperator {

    private val padOp = ResizeWithCropOrPadOp(targetHeight, targetWidth)

    private fun getScaledSize(imageWidth: Int, imageHeight: Int): Size {
        // Takes the smaller ratio so that neither side overflows the target; e.g. 1000x500 into
        // 320x320 gives min(0.32, 0.64) = 0.32, and flooring each side gives 320x160.
        val scale = min(targetWidth/imageWidth.toFloat(), targetHeight / imageHeight.toFloat())
        return Size(
            scaleSize(imageWidth, scale),
            scaleSize(imageHeight, scale)
        )
    }

    private fun scaleSize(size: Int, scale: Float) = floor(size * scale).toInt()

    /**
     * Parameters come height first, while getScaledSize() takes width first.
     */
    private fun createProcessor(imageHeight: Int, imageWidth: Int) : ImageProcessor {
        val size = getScaledSize(imageWidth, imageHeight)
        return ImageProcessor.Builder()
            .add(
                ResizeOp(size.height, size.width, ResizeMethod.BILINEAR)
            )
            .add(padOp).build()
    }

    private fun getScaledBitmap(source: Bitmap, targetWidth: Int, targetHeight: Int) : Bitmap {
        val srcWidth = source.width
        val srcHeight = source.height
        val result = Bitmap.createBitmap(targetWidth, targetHeight, source.config ?: Bitmap.Config.ARGB_8888)
        // In the shrink branch these ratios are at least 1, so each target pixel owns a block of
        // one or more source pixels; e.g. 1000 to 320 wide gives 3.125, so column 0 averages
        // source columns 0..2 and column 1 averages columns 3..5.
        val scaleW = srcWidth.toDouble() / targetWidth
        val scaleH = srcHeight.toDouble() / targetHeight
        val sourcePixels = IntArray(srcWidth * srcHeight)
        source.getPixels(sourcePixels, 0, srcWidth, 0, 0, srcWidth, srcHeight)
        for (y in 0 until targetHeight) {
            for (x in 0 until targetWidth) {
                val startX = (x * scaleW).toInt()
                val endX = min(((x + 1) * scaleW).toInt(), srcWidth)
                val startY = (y * scaleH).toInt()
                val endY = min(((y + 1) * scaleH).toInt(), srcHeight)
                var totalR = 0
                var totalG = 0
                var totalB = 0
                var count = 0
                for (y0 in startY until endY) {
                    for (x0 in startX until endX) {
                        val color = sourcePixels[y0 * srcWidth + x0]
                        totalR += Color.red(color)
                        totalG += Color.green(color)
                        totalB += Color.blue(color)
                        count++
                    }
                }
                if (count > 0) {
                    // Alpha is dropped, because Color.rgb makes each output pixel opaque.
                    result.setPixel(
                        x, y, Color.rgb(totalR / count, totalG / count, totalB / count)
                    )
                } else {
                    // Default background color if no pixels are mapped
                    result.setPixel(x, y, Color.BLACK)
                }
            }
        }
        return result
    }

    override fun apply(image: TensorImage): TensorImage {
        val size = getScaledSize(image.width, image.height)
        // This branch is taken when the scaled size does not exceed the input on either side,
        // which covers shrinking or keeping the size; the other branch handles enlarging with
        // bilinear resizing.
        if(size.width <= image.width && size.height <= image.height){
            val initialBitmap = image.bitmap
            val scaledBitmap = getScaledBitmap(initialBitmap, size.width, size.height)
            val scaledImage = TensorImage.fromBitmap(scaledBitmap)
            val padProcessor = ImageProcessor.Builder().add(padOp).build()
            val padded = padProcessor.process(scaledImage)
            scaledBitmap.recycle()
            return padded
        } else {
            return createProcessor(image.height, image.width).process(
                image
            )
        }
    }

    /**
     * Output size is fixed by the constructor whatever the input size, since padding fills the
     * rest.
     */
    override fun getOutputImageWidth(inputImageHeight: Int, inputImageWidth: Int): Int {
        return targetWidth
    }

    override fun getOutputImageHeight(inputImageHeight: Int, inputImageWidth: Int): Int {
        return targetHeight
    }

    override fun inverseTransform(
        point: PointF,
        inputImageHeight: Int,
        inputImageWidth: Int
    ): PointF {
        // Rebuilds the bilinear pipeline for the given input size; its geometry matches the
        // averaging path because both use the same getScaledSize() result.
        return createProcessor(
            inputImageHeight, inputImageWidth
        ).inverseTransform(point, inputImageHeight, inputImageWidth)
    }
}
