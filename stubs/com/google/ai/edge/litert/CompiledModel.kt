// Replacement for the LiteRT Kotlin API (the served litert artifact holds only the
// org.tensorflow.lite runtime): a thin layer that hands on to the served InterpreterApi, with the
// system runtime preferred. This machine has no GPU or NPU, so only the CPU is available.
package com.google.ai.edge.litert

import java.io.File
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.Tensor

/**
 * Each call here is served by a TensorFlow Lite InterpreterApi built for the CPU, while LiteRT's
 * CompiledModel runs on its own native runtime. Tensor names go through the interpreter's index
 * lookups, and run places each TensorBuffer by the index it was created for.
 */
class CompiledModel private constructor(private val interpreter: InterpreterApi) : AutoCloseable {
    class Options(val accelerators: Set<Accelerator>) {
        var cpuOptions: CpuOptions? = null
        var qualcommOptions: QualcommOptions? = null
        var gpuOptions: GpuOptions? = null
    }

    class CpuOptions(val numThreads: Int?, val xnnPackFlags: Int?, val xnnPackWeightCachePath: String?)

    /** Options of Qualcomm's NPU; kept, and unused on a device without one. */
    class QualcommOptions(
        val logLevel: LogLevel?,
        val useHtpPreference: Boolean?,
        val useQint16AsQuint16: Boolean?,
        val enableWeightSharing: Boolean?,
        val dumpTensorIds: List<Int>?,
        val useConvHmx: Boolean?,
        val useFoldRelu: Boolean?,
        val htpPerformanceMode: HtpPerformanceMode?,
        val profiling: Profiling?,
        val irJsonDir: String?,
        val dlcDir: String?,
        val vtcmSize: Int?,
        val numHvxThreads: Int?,
        val optimizationLevel: OptimizationLevel?,
    ) {
        enum class LogLevel { OFF, ERROR, WARN, INFO, VERBOSE, DEBUG }
        enum class HtpPerformanceMode { DEFAULT, SUSTAINED_HIGH_PERFORMANCE, BURST, HIGH_PERFORMANCE, POWER_SAVER, BALANCED }
        enum class Profiling { OFF, BASIC, DETAILED }
        enum class OptimizationLevel { DEFAULT, LOW, HIGH }
    }

    /** Options of the GPU; kept, and unused on a device without one. */
    class GpuOptions(
        val constantTensorSharing: Boolean?,
        val infiniteFloatCapping: Boolean?,
        val allowSrcQuantizedFcConvOps: Boolean?,
        val precision: Precision?,
        val bufferStorageType: BufferStorageType?,
        val preferTextureWeights: Boolean?,
        val serializationDir: String?,
        val modelCacheKey: String?,
        val serializeProgramCache: Boolean?,
        val serializeExternalTensors: Boolean?,
        val externalTensorsMode: Boolean?,
        val externalTensorPattern: String?,
        val backend: Backend?,
        val priority: Priority?,
        val numStepsOfCommandBufferPreparations: Int?,
    ) {
        enum class Precision { DEFAULT, FP16, FP32 }
        enum class BufferStorageType { DEFAULT, BUFFER, TEXTURE_2D }
        enum class Backend { AUTOMATIC, OPENCL, OPENGL }
        enum class Priority { DEFAULT, LOW, NORMAL, HIGH }
    }

    enum class TensorBufferType { HostMemory }

    class TensorBufferRequirements(val bufferSize: Int, val strides: List<Int>, val supportedTypes: List<TensorBufferType>)

    private fun inputIndex(name: String) = tensorIndex(name, interpreter::getInputIndex)
    private fun outputIndex(name: String) = tensorIndex(name, interpreter::getOutputIndex)

    private fun tensorIndex(name: String, lookup: (String) -> Int): Int = try {
        lookup(name)
    } catch (e: IllegalArgumentException) {
        throw LiteRtException("unknown_tensor_name: $name", e)
    }

    fun getInputTensorType(name: String) = tensorType(interpreter.getInputTensor(inputIndex(name)))
    fun getOutputTensorType(name: String) = tensorType(interpreter.getOutputTensor(outputIndex(name)))

    fun getInputBufferRequirements(name: String) = requirements(interpreter.getInputTensor(inputIndex(name)))
    fun getOutputBufferRequirements(name: String) = requirements(interpreter.getOutputTensor(outputIndex(name)))

    fun createInputBuffer(name: String) = inputIndex(name).let { TensorBuffer(it, interpreter.getInputTensor(it).numBytes()) }
    fun createOutputBuffer(name: String) = outputIndex(name).let { TensorBuffer(it, interpreter.getOutputTensor(it).numBytes()) }

    /** Inputs and outputs are matched to the model's tensors by the index each buffer was made for. */
    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        val ordered = arrayOfNulls<Any>(interpreter.inputTensorCount)
        inputs.forEach { ordered[it.index] = it.data.duplicate() }
        try {
            interpreter.runForMultipleInputsOutputs(ordered, outputs.associate { it.index to it.data.duplicate() })
        } catch (e: IllegalArgumentException) {
            throw LiteRtException("run_failed: ${e.message}", e)
        }
    }

    override fun close() {
        interpreter.close()
    }

    companion object {
        fun create(modelPath: String, options: Options, env: Environment? = null): CompiledModel {
            val accelerators = options.accelerators - (env?.availableAccelerators ?: setOf(Accelerator.CPU))
            if (options.accelerators.isEmpty() || accelerators.isNotEmpty()) {
                throw LiteRtException("accelerators_unavailable: $accelerators")
            }
            val interpreterOptions = InterpreterApi.Options()
                .setRuntime(InterpreterApi.Options.TfLiteRuntime.PREFER_SYSTEM_OVER_APPLICATION)
            // Only numThreads reaches the interpreter. xnnPackFlags, xnnPackWeightCachePath and
            // every GPU and Qualcomm option are dropped in this stub, while LiteRT passes them on
            // to its runtime.
            options.cpuOptions?.numThreads?.let { interpreterOptions.setNumThreads(it) }
            return try {
                CompiledModel(InterpreterApi.create(File(modelPath), interpreterOptions))
            } catch (e: IllegalArgumentException) {
                throw LiteRtException("model_load_failed: ${e.message}", e)
            }
        }

        private fun tensorType(tensor: Tensor): TensorType {
            val elementType = when (tensor.dataType()) {
                DataType.INT8 -> TensorType.ElementType.INT8
                DataType.INT32 -> TensorType.ElementType.INT
                DataType.FLOAT32 -> TensorType.ElementType.FLOAT
                DataType.INT64 -> TensorType.ElementType.INT64
                DataType.BOOL -> TensorType.ElementType.BOOLEAN
                else -> throw LiteRtException("unsupported_element_type: ${tensor.dataType()}")
            }
            return TensorType(elementType, TensorType.Layout(tensor.shapeSignature().toList()))
        }

        private fun requirements(tensor: Tensor) =
            TensorBufferRequirements(tensor.numBytes(), emptyList(), listOf(TensorBufferType.HostMemory))
    }
}
