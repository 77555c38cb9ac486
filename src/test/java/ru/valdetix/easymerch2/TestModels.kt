package ru.valdetix.easymerch2

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tensorflow.lite.schema.BufferT
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.ModelT
import org.tensorflow.lite.schema.SubGraphT
import org.tensorflow.lite.schema.TensorT

/** One tensor of a test model: its name, schema type and shape signature (-1 for dynamic). */
class TensorSpec(val name: String, val type: Byte, vararg val signature: Int)

/** Writes a .tflite flatbuffer that declares these inputs and outputs and holds no operators. */
fun writeModel(file: File, inputs: List<TensorSpec>, outputs: List<TensorSpec>): File {
    val model = ModelT().apply {
        version = 3
        buffers = arrayOf(BufferT())
        subgraphs = arrayOf(SubGraphT().apply {
            tensors = (inputs + outputs).map { spec ->
                TensorT().apply {
                    name = spec.name
                    type = spec.type
                    shape = spec.signature.map { maxOf(it, 1) }.toIntArray()
                    shapeSignature = spec.signature
                }
            }.toTypedArray()
            this.inputs = IntArray(inputs.size) { it }
            this.outputs = IntArray(outputs.size) { inputs.size + it }
            operators = arrayOf()
        })
        operatorCodes = arrayOf()
    }
    val builder = FlatBufferBuilder()
    builder.finish(Model.pack(builder, model), "TFL3")
    file.writeBytes(builder.sizedByteArray())
    return file
}

/**
 * The host's part of binding, done with Robolectric's API: the service is created, and its binder
 * is what bindService hands to the app.
 */
fun <T : Service> hostBoundService(serviceClass: Class<T>): T {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(serviceClass)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(Intent(app, serviceClass)))
    return service
}
