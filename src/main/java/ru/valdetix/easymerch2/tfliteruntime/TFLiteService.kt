/*
 * Runs TensorFlow Lite inference inside an Android bound service, driven by one Binder transaction
 * that carries a JSON options string. onTransact parses the options and reuses or builds an
 * interpreter through getInterpreter. runInterpreter then turns image URLs into input tensors
 * through a per-tensor ImageProcessor pipeline built by applyOp, runs batched inference in
 * runInference, and converts each output tensor into JSON with its shape and data type. The reply
 * holds either that JSON or an object with an "error" field. Only the first successful interpreter
 * creation on a binder reads the model and runtime options; later calls on that binder reuse it.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Base64
import android.util.Size
import com.google.android.gms.tflite.client.TfLiteInitializationOptions
import com.google.android.gms.tflite.gpu.support.TfLiteGpu
import com.google.android.gms.tflite.java.TfLite
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.Tensor
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.gpu.GpuDelegateFactory
import org.tensorflow.lite.support.common.ops.CastOp
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.ops.Rot90Op
import ru.valdetix.easymerch2.tfliteruntime.TFLiteRuntime.JSONOptions
import ru.valdetix.easymerch2.tfliteruntime.TFLiteRuntime.JSONOptions.Companion.map
import ru.valdetix.easymerch2.tfliteruntime.TFLiteRuntime.TFLiteRuntimeException

class TFLiteService : Service() {
    companion object {
        /**
         * Transaction code a client passes to transact to request one run; any other code is
         * reported as unhandled.
         */
        const val ACTION_RUN = IBinder.FIRST_CALL_TRANSACTION + 0
    }

    /**
     * Inner class, so it can reach the service's system services and its interpreter helpers.
     */
    inner class LocalBinder: Binder() {
        /**
         * Cached per binder instance and set only after getInterpreter succeeds, so a failed
         * creation leaves it null and the next call retries.
         */
        var interpreter: InterpreterApi? = null

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                ACTION_RUN -> {
                    // A missing string makes the transaction report false, so no reply is written.
                    val argumentsString = data.readString() ?: return false
                    // Parsing happens before the try below, so malformed JSON is not turned into
                    // an "error" reply.
                    val argumentsJSON = JSONObject(argumentsString)
                    val arguments = JSONOptions(argumentsJSON)

                    // Blocks the binder thread until the whole run finishes, because
                    // getInterpreter and runInterpreter are suspend functions.
                    runBlocking {
                        System.gc()
                        // Monitoring starts only when memoryOptimisationEnabled is true, but
                        // stopMonitoring is called after every run either way.
                        val memoryMonitoringManager = MemoryMonitoringManager(getSystemService(ACTIVITY_SERVICE) as ActivityManager).apply {
                            if (arguments.getBool("memoryOptimisationEnabled")) {
                                this.autoGCEnabled = true
                                this.startMonitoring()
                            }
                        }

                        val output: JSONObject = try {
                            // Measures only obtaining the interpreter, so a cached interpreter
                            // gives a duration near zero.
                            val start = SystemClock.elapsedRealtime()

                            interpreter = interpreter ?: getInterpreter(argumentsJSON)

                            val end = SystemClock.elapsedRealtime()
                            // The preceding line either kept a non-null interpreter or assigned a
                            // newly created one, so the !! holds here.
                            runInterpreter(interpreter!!, argumentsJSON)
                                .apply {
                                    this.put("interpreterInitDuration", end - start)
                                }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Any exception from creation, preprocessing or inference becomes
                            // {"error": ...}, using toString when the message is null.
                            JSONObject().apply {
                                this.put("error", e.message ?: e.toString())
                            }
                        }

                        memoryMonitoringManager.stopMonitoring()
                        // reply is null for one-way calls, so the result is then dropped.
                        reply?.writeString(output.toString())
                        System.gc()
                    }

                    // Reports the transaction as handled even when the reply carries an error.
                    return true
                }
                else -> {
                    return false
                }
            }
        }
    }

    override fun onBind(intent: Intent?) = LocalBinder()

    /**
     * Awaits the lazily created task, so every call after the first awaits the same completed
     * initialization.
     */
    private suspend fun initTFLite() = runBlocking { initTFLiteTask.await() }

    private val systemGpuEnabledTask by lazy { TfLiteGpu.isGpuDelegateAvailable(this) }
    /**
     * The GPU availability check runs first, and its result decides whether initialization enables
     * GPU delegate support; if the check task failed, it.result throws.
     */
    private val initTFLiteTask by lazy {
        systemGpuEnabledTask.continueWithTask {
        TfLite.initialize(this, TfLiteInitializationOptions.builder()
            .setEnableGpuDelegateSupport(it.result).build())
        }
    }

    /**
     * Maps the JSON flags onto interpreter options; a missing flag is passed as whatever getBool
     * returns for it.
     */
    private fun getInterpreterOptions(options: JSONOptions): InterpreterApi.Options {
        val interpreterOptions = InterpreterApi.Options()
        val useSystemRuntime = options.getBool("useSystemRuntime")
        interpreterOptions.setUseXNNPACK(options.getBool("useXNNPACK"))
        interpreterOptions.setUseNNAPI(options.getBool("useNNAPI"))
        interpreterOptions.setRuntime(when(useSystemRuntime){
            true -> InterpreterApi.Options.TfLiteRuntime.PREFER_SYSTEM_OVER_APPLICATION
            else -> InterpreterApi.Options.TfLiteRuntime.FROM_APPLICATION_ONLY
        })

        // With the system runtime, a delegate factory lets that runtime create the GPU delegate.
        // Otherwise a GpuDelegate is built from the device's best options, and the compatibility
        // list is closed once those options are read.
        if (options.getBool("useGPU"))
            if (useSystemRuntime)
                interpreterOptions.addDelegateFactory(GpuDelegateFactory())
            else
            CompatibilityList().apply {
                interpreterOptions.addDelegate(GpuDelegate(this.bestOptionsForThisDevice))
                this.close()
            }
        // Uses four threads when numThreads is absent.
        interpreterOptions.numThreads = options.getInt("numThreads", defaultValue = 4)
        return interpreterOptions
    }

    suspend fun getInterpreter(options: JSONObject): InterpreterApi {
        val runnerOptions = JSONOptions(options)

        val modelPath = runnerOptions.getString("modelPath")
            ?: throw TFLiteRuntimeException("no_model_path")

        val file = File(URL(modelPath).toURI())

        // Play services TFLite must be initialized before create when the system runtime is
        // preferred.
        if (runnerOptions.getBool("useSystemRuntime"))
            initTFLite()

        val interpreterOptions = getInterpreterOptions(runnerOptions)

        return InterpreterApi.create(file, interpreterOptions)
    }

    /**
     * When no "inputs" array is given, the whole arguments object serves as the options of a
     * single input, so a one-input model can put "images" at the top level.
     */
    suspend fun runInterpreter(interpreter: InterpreterApi, arguments: JSONObject): JSONObject {
        val callBackJSON = JSONObject()
        val options = JSONOptions(arguments)

        // 1. INPUTS
        val inputsOptionsJSON = options.getArray("inputs") ?: JSONArray(listOf(arguments))
        val inputsInfo = JSONArray()

        val inputsInitStart = SystemClock.elapsedRealtime()
        // Builds one TFLiteTensor per model input, pairing each with the inputs entry at the same
        // index.
        val inputTensors = (0 until interpreter.inputTensorCount).map {
            val tfTensor = interpreter.getInputTensor(it)
            val tensorOptions = JSONOptions(inputsOptionsJSON.getJSONObject(it) ?: throw TFLiteRuntimeException("no_input_specified"))


            val tensorInputInfo = JSONObject()

            val inputTensor = TFLiteTensor(tfTensor).apply {
                this.batchSize = tensorOptions.getInt("batchSize", 0)
                tensorOptions.getArray("images")?.let {
                    val processorBuilder = ImageProcessor.Builder()
                    // Ops are added in array order, so [resize, normalize] resizes before
                    // normalizing; one processor built from them serves every image of this
                    // tensor.
                    val preprocessorOpsArray = tensorOptions.getArray("preprocessorOps") ?: JSONArray()

                    for (o in 0 until preprocessorOpsArray.length())
                        applyOp(
                            JSONOptions(preprocessorOpsArray.getJSONObject(o)),
                            this,
                            processorBuilder)

                    val imageProcessor = processorBuilder.build()
                    val debugImages = options.getBool("debugImages")
                    val debugTensorImageInfo = JSONArray()

                    for (i in 0 until it.length()) {
                        val tfImage = createTFLiteImage(JSONOptions(it.getJSONObject(i)), imageProcessor)
                            .also { tfLiteImage -> this.addImage(tfLiteImage) }

                        // Each image gets one JSON object whose "base64" holds the JPEG of the
                        // last of its tensor images.
                        if (debugImages)
                            debugTensorImageInfo.put(JSONObject().apply {
                                tfImage.tensorImages.forEach { tensorImage ->
                                    this.put("base64", base64FromBitmap(tensorImage.bitmap))
                                }
                            })
                    }
                    if (debugImages)
                        tensorInputInfo.put("imagesInfo", debugTensorImageInfo)
                }
                // imageSize is set only by a "resize" op, so it is reported only when one was
                // given.
                this.imageSize?.let {
                    tensorInputInfo.put("imageSize", JSONObject().apply {
                        put("width", it.width)
                        put("height", it.height)
                    })
                }
            }
            inputsInfo.put(tensorInputInfo)
            inputTensor
        }
        val inputsInitEnd = SystemClock.elapsedRealtime()
        callBackJSON.put("inputsInitDuration", inputsInitEnd - inputsInitStart)
        callBackJSON.put("inputsInfo", inputsInfo)

        // Returns only preprocessing timings and info, which allows inputs to be checked without
        // running the model.
        if (options.getBool("withoutInference")) return callBackJSON

        // 2. INFERENCE
        val inferenceStart = SystemClock.elapsedRealtime()
        val outTensorDataPairs = runInference(interpreter, inputTensors)
        callBackJSON.put("inferenceDuration", SystemClock.elapsedRealtime() - inferenceStart)
        // The native duration in nanoseconds is divided by 1000, so 12,500,000 ns is reported as
        // 12500.0 microseconds.
        interpreter.lastNativeInferenceDurationNanoseconds?.let {
            callBackJSON.put("nativeInferenceDuration", it.toFloat() / 1000)
        }

        // 3. OUTPUTS
        val outputs = outTensorDataPairs.map { p ->
            val data : List<Any> = p.second.let { d ->
                when (p.first.dataType()) {
                    // BOOL maps each byte to byte > 0, and UINT8 widens through toUByte so that
                    // byte -1 becomes 255; INT8 keeps signed values.
                    DataType.BOOL ->    ByteArray(d.remaining()).apply { d.get(this, 0, d.remaining()) }.map { it > 0 }
                    DataType.UINT8 ->   ByteArray(d.remaining()).apply { d.get(this, 0, d.remaining()) }.map { it.toUByte().toInt() }
                    DataType.INT8 ->    ByteArray(d.remaining()).apply { d.get(this, 0, d.remaining()) }.toList()
                    DataType.INT32 ->   IntArray(d.asIntBuffer().remaining()).apply { d.asIntBuffer().get(this, 0, d.asIntBuffer().remaining()) }.toList()
                    DataType.INT16 ->   ShortArray(d.asShortBuffer().remaining()).apply { d.asShortBuffer().get(this, 0, d.asShortBuffer().remaining()) }.toList()
                    DataType.INT64 ->   LongArray(d.asLongBuffer().remaining()).apply { d.asLongBuffer().get(this, 0, d.asLongBuffer().remaining()) }.toList()
                    // Float outputs replace NaN with -1 and keep every other value unchanged.
                    DataType.FLOAT32 -> FloatArray(d.asFloatBuffer().remaining()).apply { d.asFloatBuffer().get(this, 0, d.asFloatBuffer().remaining()) }
                                            .map { if(it.isNaN()) -1 else it }
                    // STRING data is read as 2-byte chars from the buffer, not decoded as text.
                    DataType.STRING ->  CharArray(d.asCharBuffer().remaining()).apply { d.asCharBuffer().get(this, 0, d.asCharBuffer().remaining()) }.toList()
                    else ->               throw TFLiteRuntimeException("unknown_tensor_data_type")
                }
            }
            JSONObject().apply {
                put("result", JSONArray(data))
                put("shape", JSONArray(p.first.shape().toList()))
                put("dataType", p.first.dataType().name)
            }
        }

        callBackJSON.put("outputs", JSONArray(outputs))
        return callBackJSON
    }

    /**
     * Missing "url" throws no_url, and rotation defaults to 0 when absent.
     */
    private fun createTFLiteImage(imageOptions: JSONOptions, imageProcessor: ImageProcessor): TFLiteImage {
        val imageURLString = imageOptions.getString("url") ?: throw TFLiteRuntimeException("no_url")

        return TFLiteImage(
            url = URL(imageURLString),
            processor = imageProcessor
        ).apply {
            this.rotation = imageOptions.getFloat("rotation", defaultValue = 0f)

            imageOptions.getArray("boxes")?.let {
                // Each box gives x, y, width and height, and the Rect stores edges; x=10, y=20,
                // width=30, height=40 gives left 10, top 20, right 40, bottom 60. A missing field
                // throws.
                this.boxes = map<JSONObject, Rect>(it) { data ->
                    val boxOptions = JSONOptions(data)
                    Rect(
                        /* left = */    boxOptions.getInt("x") ?: throw TFLiteRuntimeException("no_x"),
                        /* top = */     boxOptions.getInt("y") ?: throw TFLiteRuntimeException("no_y"),
                        /* right = */   boxOptions.getInt("width") ?: throw TFLiteRuntimeException("no_width"),
                        /* bottom = */  boxOptions.getInt("height") ?: throw TFLiteRuntimeException("no_height")
                    ).apply {
                        right += left
                        bottom += top
                    }
                }
            }
        }
    }

    /**
     * A missing "type" is read as "" and falls into unknown_operator.
     */
    private fun applyOp(opOptions: JSONOptions, tfTensor: TFLiteTensor, processorBuilder: ImageProcessor.Builder) {
        when (opOptions.getString("type") ?: "") {
            "resize" -> run {
                // The pair is (height, width). Without explicit targets, the two largest positive
                // dims of the shape signature are used in their shape order, so dynamic -1 dims and
                // small ones drop out. For [1,224,320,3] that is height=224, width=320. A
                // signature with fewer than two positive dims makes it[1] throw.
                val (targetHeight, targetWidth) = if (opOptions.has("targetWidth") && opOptions.has("targetHeight"))
                    opOptions.getInt("targetHeight", 0) to opOptions.getInt("targetWidth", 0)
                else
                    tfTensor.tensor.shapeSignature()
                        .filter { it > 0 }
                        .let { dims -> dims.indices.sortedByDescending { dims[it] }.take(2).sorted().map { dims[it] } }.let {
                            it[0] to it[1]
                        }

                // Size takes width first, the reverse of the pair's order, while the op below
                // takes height first.
                tfTensor.imageSize = Size(targetWidth, targetHeight)
                processorBuilder.add(ResizeWithScaleAndPadOp(targetHeight, targetWidth))
            }
            "rotate" -> {
                val rotateByDegree = opOptions.getInt("degree") ?: throw TFLiteRuntimeException("degree_not_specified")

                // Rejects 0 and positive values that are not multiples of 90; 270 becomes
                // Rot90Op(3), three quarter turns.
                if (rotateByDegree % 90 > 0 || rotateByDegree == 0) throw TFLiteRuntimeException("incorrect_degree")

                processorBuilder.add(Rot90Op(rotateByDegree / 90))
            }
            "cast" -> {
                val dataType = opOptions.getString("dataType") ?: throw TFLiteRuntimeException( "data_type_not_specified")

                // dataType must be an exact DataType enum name such as FLOAT32; other names throw
                // IllegalArgumentException, which ends up as an error reply.
                processorBuilder.add(CastOp(DataType.valueOf(dataType)))
            }
            "normalize" -> {
                // NormalizeOp computes (x - mean) / stddev per channel; mean 127.5 and stddev
                // 127.5 map 255 to 1 and 0 to -1.
                val mean = map<Number, Float>(opOptions.getArray("mean") ?: throw TFLiteRuntimeException("mean_not_specified")) { it.toFloat() }
                val stddev = map<Number, Float>(opOptions.getArray("stddev") ?: throw TFLiteRuntimeException( "stddev_not_specified")) { it.toFloat() }

                processorBuilder.add(NormalizeOp(mean.toFloatArray(), stddev.toFloatArray()))
            }
            else -> throw TFLiteRuntimeException("unknown_operator")
        }
    }

    /**
     * Encodes at JPEG quality 100, and Base64.DEFAULT inserts line breaks into the output.
     */
    private fun base64FromBitmap(bitmap: Bitmap): String {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        return bos.toByteArray().apply {
            bos.close()
        }.let {
            Base64.encodeToString(it, Base64.DEFAULT)
        }
    }

    /**
     * Collects every output tensor's data across batches as forEachBatch groups the input tensors,
     * then joins each output's per-batch buffers into one with concatBuffers.
     */
    private suspend fun runInference(interpreter: InterpreterApi, tensors: List<TFLiteTensor>): List<Pair<Tensor, ByteBuffer>> {
        val outTensorDataPairs = (0 until interpreter.outputTensorCount).map { Pair(interpreter.getOutputTensor(it), mutableListOf<ByteBuffer>()) }

        var batchCounter = 0
        (tensors).forEachBatch() {
            // Each input index is resized to its batch buffer's shape, and allocateTensors must
            // follow before running.
            val inputsArray: Array<ByteBuffer> = it.mapIndexed { index, modelBuffer ->
                interpreter.resizeInput(index, modelBuffer.shape, true)
                modelBuffer.buffer }.toTypedArray()

            interpreter.allocateTensors()

            batchCounter++
            System.gc()
            // Passes an empty outputs map, so results are read afterwards from the interpreter's
            // output tensors.
            interpreter.runForMultipleInputsOutputs(inputsArray, mapOf<Int, Any>())

            // Each output buffer is taken through concatBuffers after every run, before the next
            // batch reuses the same output tensors.
            outTensorDataPairs.forEach { pair -> pair.second.add(concatBuffers(listOf(pair.first.asReadOnlyBuffer())))  }
        }

        return outTensorDataPairs.map { Pair(it.first, concatBuffers(it.second)) }
    }
}
