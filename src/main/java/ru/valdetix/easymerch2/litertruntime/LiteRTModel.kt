/*
 * Loads a LiteRT model from a JSON options object and runs it over one or more batches of input
 * buffers. The constructor loads native libraries, sets process environment variables, builds an
 * Environment from option id/value pairs, and then compiles the model with the chosen accelerators
 * and CPU, Qualcomm and GPU settings. Input and output tensors are created lazily from the
 * "inputs" and "outputs" arrays, and they get new per-tensor options when options is reassigned.
 * run loads inputs, runs the model and saves outputs for each batch, and close marks the object
 * closed before releasing tensors, model and environment.
 */
package ru.valdetix.easymerch2.litertruntime

import android.system.Os
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LiteRTModel(options: JSONObject) {
    private val env: Environment
    /**
     * The accelerators the environment reports. Any accelerator named in "accelerators" must be in
     * this set, and when that key is absent the model is compiled for the whole set.
     */
    val availableAccelerators: Set<Accelerator>
    private val compiledModel: CompiledModel
    /**
     * Set by close. After that, every read through the model getter, including those in run and
     * close, throws "closed".
     */
    private var closed = false

    init {
        kotlin.run {
            // Each path in "loadLibs" is loaded through System.load before the environment exists.
            // The first failure stops the constructor with the failing path and the cause in the
            // message.
            options.optJSONArray("loadLibs")?.let { loadLibs ->
                loadLibs.map { i -> getString(i) }?.forEach {
                    libFile -> try {
                        System.load(File(libFile).absolutePath)
                    } catch (e: Throwable) {
                        throw LiteRTRuntimeException("unable_to_load_lib_file: $libFile ${e.message ?: e}")
                    }
                }
            }
        }
        // Each key in "env" becomes a process environment variable, overwriting any existing
        // value. This is done before the Environment below is created.
        options.optJSONObject("env")?.let { env -> env.keys().forEach { k -> Os.setenv(k, env.getString(k), true) } }
        // envIds and envVals are parallel lists: the id at index i pairs with the value at index i
        // when the native factory receives them.
        val envIds = arrayListOf<Int>()
        val envVals = arrayListOf<String>()
        options.str("dispatchLibPath")?.let { dispatchLibPath ->
            setExecutable(File(dispatchLibPath))
            envIds.add(Environment.Option.DispatchLibraryDir.value)
            envVals.add(dispatchLibPath)
        }
        options.str("compilerPluginLibPath")?.let { compilerPluginLibPath ->
            setExecutable(File(compilerPluginLibPath))
            envIds.add(Environment.Option.CompilerPluginLibraryDir.value)
            envVals.add(compilerPluginLibPath)
        }
        options.str("compilerCacheDir")?.let { compilerCacheDir ->
            File(compilerCacheDir).mkdirs()
            // raw environment option id used for the compiler cache directory
            envIds.add(18)
            envVals.add(compilerCacheDir)
        }
        // The Environment is built through its non-public native factory and constructor
        val nativeCreate = Environment.Companion::class.java.getDeclaredMethod("nativeCreate", IntArray::class.java, Array<String>::class.java)
        nativeCreate.isAccessible = true
        // The native factory returns a Long handle, which the private constructor below wraps into
        // the Environment used for compilation and closed last in close.
        val envHandle = nativeCreate.invoke(Environment.Companion, envIds.toIntArray(), envVals.toTypedArray()) as Long
        val envConstructor = Environment::class.java.getDeclaredConstructor(Long::class.java)
        envConstructor.isAccessible = true
        env = envConstructor.newInstance(envHandle)
        availableAccelerators = env.availableAccelerators
        val modelPath: String = options.str("modelPath") ?: throw LiteRTRuntimeException("no_model_path")
        // Example: ["GPU"] becomes {GPU} if GPU is available, and otherwise the constructor throws
        // "accelerator_is_unavailable: GPU". An unknown name fails in Accelerator.valueOf.
        val modelOptions = CompiledModel.Options((if (options.has("accelerators")) options.getJSONArray("accelerators").map(JSONArray::getString).map({ s -> Accelerator.valueOf(s).let { a -> if (availableAccelerators.contains(a)) a else throw LiteRTRuntimeException("accelerator_is_unavailable: $s") } }).toSet() else availableAccelerators).toSet())
        modelOptions.cpuOptions = CompiledModel.CpuOptions(options.int("numThreads"), options.int("xnnPackFlags"), options.str("xnnPackWeightCachePath"))
        // Enum-valued settings are used only when their key is present, and their names must match
        // the enum constants exactly.
        modelOptions.qualcommOptions = CompiledModel.QualcommOptions(
            if (options.has("qLogLevel")) CompiledModel.QualcommOptions.LogLevel.valueOf(options.getString("qLogLevel")) else null,
            options.bool("qUseHtpPreference"),
            options.bool("qUseQint16AsQuint16"),
            options.bool("qEnableWeightSharing"),
            null,
            options.bool("qUseConvHmx"),
            options.bool("qUseFoldRelu"),
            if (options.has("qHtpPerformanceMode")) CompiledModel.QualcommOptions.HtpPerformanceMode.valueOf(options.getString("qHtpPerformanceMode")) else null,
            if (options.has("qProfiling")) CompiledModel.QualcommOptions.Profiling.valueOf(options.getString("qProfiling")) else null,
            options.str("qIrJsonDir"),
            options.str("qDlcDir"),
            options.int("qVtcmSize"),
            options.int("qNumHvxThreads"),
            if (options.has("qOptimizationLevel")) CompiledModel.QualcommOptions.OptimizationLevel.valueOf(options.getString("qOptimizationLevel")) else null
        )
        modelOptions.gpuOptions = CompiledModel.GpuOptions(
            options.bool("gpuConstantTensorSharing"),
            options.bool("gpuInfiniteFloatCapping"),
            options.bool("gpuAllowSrcQuantizedFcConvOps"),
            if (options.has("gpuPrecision")) CompiledModel.GpuOptions.Precision.valueOf(options.getString("gpuPrecision")) else null,
            if (options.has("gpuBufferStorageType")) CompiledModel.GpuOptions.BufferStorageType.valueOf(options.getString("gpuBufferStorageType")) else null,
            options.bool("gpuPreferTextureWeights"),
            options.str("gpuSerializationDir"),
            options.str("gpuModelCacheKey"),
            options.bool("gpuSerializeProgramCache"),
            options.bool("gpuSerializeExternalTensors"),
            options.bool("gpuExternalTensorsMode"),
            options.str("gpuExternalTensorPattern"),
            if (options.has("gpuBackend")) CompiledModel.GpuOptions.Backend.valueOf(options.getString("gpuBackend")) else null,
            if (options.has("gpuPriority")) CompiledModel.GpuOptions.Priority.valueOf(options.getString("gpuPriority")) else null,
            options.int("gpuNumStepsOfCommandBufferPreparations")
        )
        compiledModel =  CompiledModel.create(modelPath, modelOptions, env)
    }
    /**
     * Every access to the compiled model goes through this check, so tensors created after close
     * and each batch in run fail once closed is set.
     */
    private val model: CompiledModel get() {
        checkClosed()
        return compiledModel
    }
    /**
     * Read from the current options each time, so a reassigned options object is seen at once.
     */
    private val inputsJSON: JSONArray get() = options.optJSONArray("inputs") ?: throw LiteRTRuntimeException("no_inputs")
    /**
     * Each tensor is created when the sequence first reaches it and then kept. A missing "inputs"
     * array throws "no_inputs" on first use.
     */
    val inputs: CachedSequence<LiteRTTensor> by lazy {
        inputsJSON.map { i -> getJSONObject(i) }.asSequence().map { LiteRTTensor(model, LiteRTTensor.Type.Input, it) }.cached()
    }
    val outputs: CachedSequence<LiteRTTensor> by lazy {
        outputsJSON.map { i -> getJSONObject(i) }.asSequence().map {
            LiteRTTensor(
                model,
                LiteRTTensor.Type.Output,
                it
            )
        }.cached()
    }

    private val outputsJSON: JSONArray get() = options.optJSONArray("outputs") ?: throw LiteRTRuntimeException("no_outputs")

    /**
     * Reassigning options passes the new per-tensor JSON, matched by index, to every tensor
     * already created. A new array shorter than the created tensors throws "input_is_absent" or
     * "output_is_absent" with that index.
     */
    var options: JSONObject = options
        set(value) {
            field = value
            inputsJSON.let { inputsJSON -> inputs.cachedValues.forEachIndexed { idx, inp ->
                inp.options = inputsJSON.optJSONObject(idx) ?: throw LiteRTRuntimeException("input_is_absent: $idx")
            }}
            outputsJSON.let { outputsJSON -> outputs.cachedValues.forEachIndexed { idx, out ->
                out.options = outputsJSON.optJSONObject(idx) ?: throw LiteRTRuntimeException("output_is_absent: $idx")
            }}
        }

    fun close() {
        // The model is read before closed is set, so calling close a second time throws "closed"
        // instead of closing again.
        val localModel = model
        closed = true
        // Only tensors already held in cachedValues are closed here.
        inputs.cachedValues.forEach { i -> i.close() }
        outputs.cachedValues.forEach { o -> o.close() }
        // The compiled model is closed after the input and output tensors that were created from
        // it, and the environment it was compiled in last.
        localModel.close()
        env.close()
    }
    fun checkClosed() { if (closed) throw LiteRTRuntimeException("closed") }
    fun run(dbg: Debugger? = null) {
        dbg?.invoke("run_start")
        // One iterator per input is taken up front, so every batch advances the same iterators.
        val buffersIterators = inputs.map{ it.byteBuffers.iterator() }.asSequence().toList()
        // The same buffer lists are passed to every model.run, so new data for a batch comes only
        // through loadBuffer.
        val inputBuffers = inputs.map{ it.buffer }.asSequence().toList()
        val outputBuffers = outputs.map{ it.buffer }.asSequence().toList()
        inputs.forEachIndexed { idx, input ->
            try {
                val buffersIterator = buffersIterators[idx]
                if (!buffersIterator.hasNext()) throw LiteRTRuntimeException("input_is_empty: ${input.name}")
                dbg?.invoke("init_${input.name}")
                val buffer = buffersIterator.next()
                // An input without batches must supply exactly one buffer: a second one throws
                // "input_is_too_large".
                if (!input.hasBatches && buffersIterator.hasNext()) throw LiteRTRuntimeException("input_is_too_large: ${input.name}")
                input.loadBuffer(buffer)
                dbg?.invoke("load_${input.name}")
            } catch (e: Exception) {
                // The inner message is kept, for example "input_initial_process_error: x
                // input_is_empty: x".
                throw LiteRTRuntimeException("input_initial_process_error: ${input.name} ${e.message ?: e}")
            }
        }
        dbg?.invoke("init_buffers")
        var batchNum = 0
        while (true) {
            // The first pass uses the buffers loaded above, and later passes use the buffers
            // loaded at the end of the previous loop.
            model.run(inputBuffers, outputBuffers)
            dbg?.invoke("run_${batchNum}")
            outputs.forEach { output -> try {
                output.save()
                dbg?.invoke("save_${output.name}_${batchNum}")
            } catch (e: Exception) {
                throw LiteRTRuntimeException("output_batch_save_error: ${output.name} ${batchNum} ${e.message ?: e}")
            } }
            ++batchNum
            // batched inputs must all run out of buffers at the same time
            var allHasNext = true
            // Example: with batched inputs A (3 buffers) and B (2 buffers), after the second run A
            // has a next buffer and B does not. allHasNext becomes false while anyHasNext is true,
            // so the check throws "inputs_size_mismatch: B 2".
            var anyHasNext = false
            inputs.forEachIndexed { idx, input -> try {
                // Inputs without batches keep their single loaded buffer for every run and do not
                // affect the batch count.
                if (!input.hasBatches) return@forEachIndexed
                val hasNext = buffersIterators[idx].hasNext()
                if (hasNext) dbg?.invoke("init_${input.name}_${batchNum}")
                allHasNext = allHasNext && hasNext
                anyHasNext = anyHasNext || hasNext
                if (allHasNext != anyHasNext) throw LiteRTRuntimeException("inputs_size_mismatch: ${input.name} ${batchNum}")
            } catch (e: Exception) {
                throw LiteRTRuntimeException("input_batch_process_error: ${input.name} ${batchNum} ${e.message ?: e}")
            } }
            // The loop ends once no batched input has a buffer left. Example: one batched input
            // with 3 buffers gives 3 runs, and batchNum reaches 3.
            if (!anyHasNext) break
            inputs.forEachIndexed { idx, input -> try {
                if (!input.hasBatches) return@forEachIndexed
                // Loading happens only after every batched input has passed the check above, so no
                // input is advanced when a mismatch is found.
                input.loadBuffer(buffersIterators[idx].next())
                dbg?.invoke("load_${input.name}_${batchNum}")
            } catch (e: Exception) {
                throw LiteRTRuntimeException("input_batch_process_error: ${input.name} ${batchNum} ${e.message ?: e}")
            } }
        }
    }
}
