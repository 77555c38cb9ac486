/*
 * Groups the tensor images of the images added to one model tensor into TensorBuffers shaped to
 * that tensor. Batches are built lazily, reading images and batchSize only when iterated.
 * forEachBatch walks several tensors' batches in lockstep, passing one buffer per tensor to the
 * block on each step.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.util.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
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
        // Dynamic dimensions (<= 0) take the image count, for example [-1,224,224,3] with 4 images
        // becomes [4,224,224,3].
        val signature = tensor.shapeSignature().map { if(it <= 0) images.size else it }.toIntArray()
        val buffer = TensorBuffer.createFixedSize(signature, tensor.dataType())

        // The concatenated byte count must match the shape's size for the tensor's data type.
        buffer.loadBuffer(concatBuffer)

        return buffer
    }

    /**
     * Each call to iterator() starts a fresh sequence, so later addImage calls or batchSize
     * changes affect the next iteration.
     */
    val batches: Iterable<TensorBuffer> = Iterable {
        sequence {
            val batches = ArrayList<TensorImage>()
            for(image in this@TFLiteTensor.images) {
                for(tensorImage in image.tensorImages) {
                    batches.add(tensorImage)
                    // When batchSize is 0, each tensor image is its own batch, and with batchSize
                    // 4 and 10 tensor images the batches hold 4, then 4, then a trailing 2 from
                    // below.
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

suspend fun List<TFLiteTensor>.forEachBatch(block: suspend CoroutineScope.(List<TensorBuffer>) -> Unit) {
    val iterators = map { it.batches.iterator() }
    // The loop stops once every iterator is exhausted, and an empty list never calls block.
    while (iterators.isNotEmpty() && iterators.any { it.hasNext() }) {
        // Tensors that have run out of batches are padded with an empty dynamic buffer of their data type
        val inputBatch: List<TensorBuffer> = iterators.mapIndexed { i, iterator -> if (iterator.hasNext()) iterator.next() else TensorBuffer.createDynamic(this[i].tensor.dataType()) }
        // runBlocking holds this thread until block returns, so the batches are handled one after
        // another.
        runBlocking {
            block(inputBatch)
        }
    }

}
