/*
 * Tests the TFLiteRuntime plugin through exec, plus parts used directly: TFLiteTensor batching,
 * forEachBatch, concatBuffers and MemoryMonitoringManager. A model is written on first use, with a
 * 4×4×3 float input of open batch size and two float scores. An 8×4 picture is also written, with
 * a red left half and a green right half. options points the plugin at that model by file URI with
 * the system runtime. imageInput wraps images in a resize, any extra ops, and a normalisation.
 * Answers are parsed as JSON or read as error text.
 */
package ru.valdetix.easymerch2.tfliteruntime

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.schema.TensorType
import org.tensorflow.lite.support.common.ops.CastOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.TensorSpec
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.hostBoundService
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.text
import ru.valdetix.easymerch2.writeModel
import ru.valdetix.easymerch2.writePng

/** Native graphics give decoded bitmaps pixels and rotate them; they hang once MainActivity is made visible. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TFLiteRuntimeTest {
    @get:Rule val folder = TemporaryFolder()
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().get()
    /**
     * Lazy, so the file is made in the temporary folder only when a test first needs it.
     */
    private val model by lazy {
        writeModel(folder.newFile("model.tflite"),
            listOf(TensorSpec("image", TensorType.FLOAT32, -1, 4, 4, 3)),
            listOf(TensorSpec("scores", TensorType.FLOAT32, -1, 2)))
    }
    private val picture by lazy { writePng(folder.newFile("picture.png"), 8, 4) { x, y -> if (x < 4) 0xff0000 else 0x00ff00 } }

    init {
        hostBoundService(TFLiteService::class.java)
    }

    private fun ops(vararg ops: JSONObject) = JSONArray(ops.toList())

    private fun options(input: JSONObject) = JSONObject()
        .put("modelPath", model.toURI().toString())
        .put("useSystemRuntime", true)
        .put("inputs", JSONArray().put(input))

    /**
     * Resize always comes first and normalize (mean 0, stddev 255) last, with the given ops in
     * between.
     */
    private fun imageInput(images: JSONArray, vararg op: JSONObject) = JSONObject()
        .put("images", images)
        .put("preprocessorOps", ops(JSONObject().put("type", "resize"), *op, JSONObject().put("type", "normalize")
            .put("mean", JSONArray(listOf(0))).put("stddev", JSONArray(listOf(255)))))

    private fun run(options: JSONObject) = activity.exec("TFLiteRuntime", "run", options).next()

    @Test
    fun runPreprocessesRunsInBatchesAndAnswersTheOutputs() {
        // The two 4×4 boxes cover the red half and the green half. The image carries rotation 180,
        // and a rotate op of 90 follows the resize. batchSize 2 puts both crops in one batch.
        val boxes = JSONArray().put(JSONObject().put("x", 0).put("y", 0).put("width", 4).put("height", 4))
            .put(JSONObject().put("x", 4).put("y", 0).put("width", 4).put("height", 4))
        val input = imageInput(JSONArray().put(JSONObject().put("url", picture.toURI().toString()).put("boxes", boxes).put("rotation", 180)),
            JSONObject().put("type", "rotate").put("degree", 90)).put("batchSize", 2)
        val answer = run(options(input).put("debugImages", true).put("memoryOptimisationEnabled", true)).json
        val info = answer.getJSONArray("inputsInfo").getJSONObject(0)
        // imageSize reports the model input's width and height, and debugImages adds a base64
        // picture for each image.
        assertEquals("""{"width":4,"height":4}""", info.getJSONObject("imageSize").toString())
        assertTrue(info.getJSONArray("imagesInfo").getJSONObject(0).getString("base64").isNotEmpty())
        val output = answer.getJSONArray("outputs").getJSONObject(0)
        // Two crops by two scores give shape [2,2] and four flattened results.
        assertEquals("[2,2]", output.getJSONArray("shape").toString())
        assertEquals("FLOAT32", output.getString("dataType"))
        assertEquals("[0,0,0,0]", output.getJSONArray("result").toString())
        for (key in listOf("interpreterInitDuration", "inputsInitDuration", "inferenceDuration", "nativeInferenceDuration")) {
            assertTrue(key, answer.has(key))
        }

        val id = answer.getInt("sessionId")
        // Passing the returned sessionId reuses the same session; withoutInference answers with no
        // outputs.
        val again = run(options(input).put("sessionId", id).put("withoutInference", true)).json
        assertEquals(id, again.getInt("sessionId"))
        assertFalse(again.has("outputs"))
    }

    /** A box over the whole picture comes first; a resize follows the input's own height and width. */
    @Test
    fun nonSquareInputWholePictureBoxAndUint8Output() {
        val wide = writeModel(folder.newFile("wide.tflite"),
            listOf(TensorSpec("image", TensorType.FLOAT32, -1, 4, 6, 3)),
            listOf(TensorSpec("labels", TensorType.UINT8, -1, 2)))
        val boxes = JSONArray().put(JSONObject().put("x", 0).put("y", 0).put("width", 8).put("height", 4))
            .put(JSONObject().put("x", 0).put("y", 0).put("width", 4).put("height", 4))
        val input = imageInput(JSONArray().put(JSONObject().put("url", picture.toURI().toString()).put("boxes", boxes)))
        val answer = run(options(input).put("modelPath", wide.toURI().toString())).json
        // The wide model's input is 6 wide and 4 high, and its UINT8 results come back as
        // integers.
        assertEquals("""{"width":6,"height":4}""", answer.getJSONArray("inputsInfo").getJSONObject(0).getJSONObject("imageSize").toString())
        assertEquals("[0,0,0,0]", answer.getJSONArray("outputs").getJSONObject(0).getJSONArray("result").toString())
    }

    @Test
    fun anIdleSessionClosesAfterItsExpirationTime() {
        val input = imageInput(JSONArray().put(JSONObject().put("url", picture.toURI().toString())))
        // The session gets 50 as its expiration time. After 300 ms idle it is gone, and a run
        // naming its id gets a new session.
        val id = run(options(input).put("sessionExpirationTime", 50)).json.getInt("sessionId")
        Thread.sleep(300)
        assertTrue(runBlocking { TFLiteSession.getSession(id) } == null)
        assertNotEquals(id, run(options(input).put("sessionId", id)).json.getInt("sessionId"))
    }

    @Test
    fun opErrorsAndAMissingModelAnswerTheErrorCallback() {
        assertEquals("no_model_path", run(JSONObject().put("useSystemRuntime", true)).text)
        val image = JSONArray().put(JSONObject().put("url", picture.toURI().toString()))
        fun failing(vararg op: JSONObject) = run(options(JSONObject().put("images", image).put("preprocessorOps", ops(*op)))).text
        assertEquals("unknown_operator", failing(JSONObject().put("type", "blur")))
        assertEquals("incorrect_degree", failing(JSONObject().put("type", "rotate").put("degree", 45)))
        assertEquals("incorrect_degree", failing(JSONObject().put("type", "rotate").put("degree", 0)))
        // normalize needs a mean even when stddev is given, and cast needs a data type.
        assertEquals("mean_not_specified", failing(JSONObject().put("type", "normalize").put("stddev", JSONArray())))
        assertEquals("data_type_not_specified", failing(JSONObject().put("type", "cast")))
    }

    @Test
    fun batchesFollowBatchSizeAndForEachBatchPadsShorterInputs() {
        // Built directly, outside the plugin, to give TFLiteTensor an interpreter for the same
        // model.
        val interpreter = InterpreterApi.create(model, InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.PREFER_SYSTEM_OVER_APPLICATION))
        val processor = ImageProcessor.Builder().add(ResizeWithScaleAndPadOp(4, 4)).add(CastOp(DataType.FLOAT32)).build()
        // Wraps input tensor 0, sets its batch size, and adds the picture the given number of
        // times.
        fun tensor(images: Int, batchSize: Int) = TFLiteTensor(interpreter.getInputTensor(0)).apply {
            this.batchSize = batchSize
            repeat(images) { addImage(TFLiteImage(URL(picture.toURI().toString()), processor)) }
        }
        // Five images at batch size 2 split into 2, 2 and 1; batch size 0 falls back to one image
        // per batch.
        assertEquals(listOf(2, 2, 1), tensor(5, 2).batches.map { it.shape[0] })
        assertEquals(listOf(1, 1, 1), tensor(3, 0).batches.map { it.shape[0] })

        val seen = mutableListOf<List<Int>>()
        runBlocking { listOf(tensor(3, 1), tensor(1, 1)).forEachBatch { batch -> seen.add(batch.map { it.flatSize }) } }
        // Each round yields one batch per tensor. In the first round both tensors give 1×4×4×3 =
        // 48 values. Once the single-image tensor runs out, it gives an empty batch while the
        // other tensor has two more.
        assertEquals(listOf(listOf(48, 48), listOf(48, 0), listOf(48, 0)), seen)
    }

    @Test
    fun concatBuffersJoinsWhatRemainsInOrder() {
        val first = ByteBuffer.wrap(byteArrayOf(9, 1, 2, 3)).order(ByteOrder.LITTLE_ENDIAN).apply { position(1) }
        val joined = concatBuffers(listOf(first, ByteBuffer.wrap(byteArrayOf(4, 5, 6, 7, 8))))
        // Position 1 on the first buffer skips the 9, so only the remaining bytes are joined. The
        // result starts at position 0 with the first buffer's byte order, and an empty list gives
        // an empty buffer.
        assertEquals(0, joined.position())
        assertEquals(ByteOrder.LITTLE_ENDIAN, joined.order())
        assertEquals((1..8).map { it.toByte() }, ByteArray(joined.remaining()).also { joined.get(it) }.toList())
        assertEquals(0, concatBuffers(emptyList()).capacity())
    }

    @Test
    fun memoryMonitorFiresWithinTheMarginOfTheThreshold() {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Sets free memory in MiB through div, against a 100 MiB threshold. The monitor runs with
        // monitoringIntervalDuration 5 for 100 ms, and the function reports whether the callback
        // ran.
        fun firesWith(freeMiB: Long, monitor: MemoryMonitoringManager = MemoryMonitoringManager(activityManager)): Boolean {
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
                availMem = freeMiB * MemoryMonitoringManager.div
                threshold = 100 * MemoryMonitoringManager.div
                totalMem = 4096 * MemoryMonitoringManager.div
            })
            var fired = false
            monitor.apply {
                monitoringIntervalDuration = 5
                onMemoryExceeded { fired = true }
                startMonitoring()
                Thread.sleep(100)
                stopMonitoring()
            }
            return fired
        }
        // 109 MiB free, 9 above the threshold, fires; 110 does not, so the boundary lies between
        // them.
        assertTrue(firesWith(109))
        assertFalse(firesWith(110))
        // A monitor that was stopped starts again.
        val monitor = MemoryMonitoringManager(activityManager)
        assertFalse(firesWith(110, monitor))
        assertTrue(firesWith(109, monitor))
    }
}
