package ru.valdetix.easymerch2.tfliteruntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

suspend fun List<TFLiteTensor>.forEachBatch(block: suspend CoroutineScope.(List<TensorBuffer>) -> Unit) {
    val iterators = map { it.batches.iterator() as Iterator<TensorBuffer> }
    // Runs until every tensor is out of batches, so the longest one sets the count; an empty list
    // never calls the block.
    while (iterators.isNotEmpty() && iterators.any { it.hasNext() }) {
        // Tensors that have run out of batches are padded with an empty dynamic buffer of their data type
        val inputBatch: List<TensorBuffer> = iterators.mapIndexed { i, iterator -> if (iterator.hasNext()) iterator.next() else TensorBuffer.createDynamic(this[i].tensor.dataType()) }
        // Each batch's block finishes before the next batch is taken.
        runBlocking {
            block(inputBatch)
        }
    }

}
