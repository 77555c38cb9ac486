package ru.valdetix.easymerch2.tfliteruntime

import android.util.Size
import org.tensorflow.lite.Tensor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TFLiteTensor(val tensor: Tensor) {
    var batchSize = 0
    var imageSize: Size? = null

    internal val images: MutableList<TFLiteImage> = ArrayList()

    fun addImage(image: TFLiteImage) {
        images.add(image)
    }

    internal fun createBuffer(images: List<TensorImage>): TensorBuffer {
        val concatBuffer = concatBuffers(images.map { it.buffer })
        // Dynamic dimensions (<= 0) become the batch count. For example, [-1, 224, 224, 3] with 4
        // images becomes [4, 224, 224, 3].
        val signature = tensor.shapeSignature().map { if(it <= 0) images.size else it }.toIntArray()
        val buffer = TensorBuffer.createFixedSize(signature, tensor.dataType())

        buffer.loadBuffer(concatBuffer)

        return buffer
    }

    /**
     * Batches are built lazily and rebuilt on every iteration.
     */
    val batches: Iterable<TensorBuffer> = Iterable {
        sequence {
            val batches = ArrayList<TensorImage>()
            for(image in this@TFLiteTensor.images) {
                for(tensorImage in image.tensorImages) {
                    batches.add(tensorImage)
                    // With batchSize 0, each image is yielded alone. Otherwise 5 images with
                    // batchSize 2 give batches of 2, 2 and 1.
                    if (batchSize == 0 || batches.size % batchSize == 0) {
                        yield(createBuffer(batches))
                        batches.clear()
                    }
                }
            }
            if(batches.isNotEmpty()) {
                yield(createBuffer(batches))
            }
        }.iterator()
    }
}
