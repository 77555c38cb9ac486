/*
 * Tests the LiteRTRuntime plugin, which loads a model file in a bound LiteRTService, fills the
 * input tensors from images or raw data, and answers the output tensors as JSON. Sessions created
 * through ServiceSession keep the binding and the model between calls under a sessionId. A session
 * ends on closeSession, when its expiration time passes, or on a page reset. Lower-level pieces
 * are also tested directly: LiteRTModel input loading and closing, the rechunk and cached sequence
 * helpers, and Session.setMessagePart.
 */
package ru.valdetix.easymerch2.litertruntime

import android.content.ComponentName
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.LiteRtException
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.tensorflow.lite.schema.TensorType
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.TensorSpec
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.hostBoundService
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.systemWebView
import ru.valdetix.easymerch2.text
import ru.valdetix.easymerch2.writeModel
import ru.valdetix.easymerch2.writePng
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSession
import ru.valdetix.easymerch2.servicesessionmanager.ServiceSessionError

@RunWith(RobolectricTestRunner::class)
class LiteRTRuntimeTest {
    @get:Rule val folder = TemporaryFolder()
    private val activity: MainActivity = startMainActivity().get()
    private val model by lazy {
        // The model has two inputs: a 4 by 4 image with 3 channels, and a pair of ints. Its one
        // output holds three floats. The leading -1 lets the batch count follow the given items,
        // as two boxes give two batches below.
        writeModel(folder.newFile("model.tflite"),
            listOf(TensorSpec("image", TensorType.FLOAT32, -1, 4, 4, 3), TensorSpec("extra", TensorType.INT32, -1, 2)),
            listOf(TensorSpec("scores", TensorType.FLOAT32, -1, 3)))
    }
    /**
     * An 8 by 8 picture whose left four columns have one colour and right four columns another, so
     * box(0) and box(4) cut differently coloured halves.
     */
    private val picture by lazy { writePng(folder.newFile("picture.png"), 8, 8) { x, _ -> if (x < 4) 0xff0000 else 0x0000ff } }

    init {
        hostBoundService(LiteRTService::class.java)
    }

    /**
     * Every call uses the same model and asks only for the scores output. Only the inputs vary
     * from test to test.
     */
    private fun options(vararg inputs: JSONObject) = JSONObject()
        .put("modelPath", model.path)
        .put("inputs", JSONArray(inputs.toList()))
        .put("outputs", JSONArray().put(JSONObject().put("name", "scores")))

    /**
     * An image input takes one picture plus the boxes to cut from it, with resize and normalize
     * switched on.
     */
    private fun image(vararg boxes: JSONObject) = JSONObject().put("name", "image").put("resize", true).put("normalize", true)
        .put("images", JSONArray().put(JSONObject().put("url", picture.path).put("boxes", JSONArray(boxes.toList()))))

    private fun extra(vararg values: Int) = JSONObject().put("name", "extra").put("data", JSONArray(values.toList()))

    /**
     * A 4 by 4 box starting at column x on the top row.
     */
    private fun box(x: Int) = JSONObject().put("x", x).put("y", 0).put("width", 4).put("height", 4)

    private fun call(action: String, options: JSONObject) = activity.exec("LiteRTRuntime", action, options).next()

    @Test
    fun runReadsImagesAndDataRunsInBatchesAndReusesTheSession() {
        // Two boxes give two image items, and the four extra values form two pairs, so the model
        // runs two batches. The written model outputs zeros, three per batch.
        val answer = call("run", options(image(box(0), box(4)), extra(1, 2, 3, 4)).put("getDebug", true)
            .put("sessionExpirationTime", 60_000)).json
        val outputs = answer.getJSONArray("outputs").getJSONObject(0)
        assertEquals("scores", outputs.getString("name"))
        assertEquals("FLOAT", outputs.getString("type"))
        assertEquals("two batches of three", "[0,0,0,0,0,0]", outputs.getJSONArray("result").toString())
        assertEquals("[-1,4,4,3]", answer.getJSONArray("inputsInfo").getJSONObject(0).getJSONArray("layoutDimensions").toString())
        val debug = answer.getJSONArray("debug")
        // Debug entries alternate between a step name and a second value, so only the even
        // positions are names. They include one run step per batch.
        assertTrue((0 until debug.length() step 2).map { debug.getString(it) }.containsAll(listOf("start", "run_0", "run_1")))

        // Passing the sessionId back reuses the same session instead of creating a new one.
        val id = answer.getInt("sessionId")
        val info = call("getInfo", options(image(box(0)), extra(1, 2)).put("sessionId", id)).json
        assertEquals(id, info.getInt("sessionId"))
        assertEquals("""["CPU"]""", info.getJSONArray("availableAccelerators").toString())
        // With one box, bufferSize is one 4×4×3 float item: 48 values × 4 bytes = 192.
        assertEquals(192, info.getJSONArray("inputsInfo").getJSONObject(0).getInt("bufferSize"))
    }

    @Test
    fun processedImagesAreResizedAndNormalised() {
        val input = image(box(0)).put("getProcessedImages", true).put("getRequiredImageSize", true)
            .put("mean", JSONArray(listOf(0, 0, 0))).put("std", JSONArray(listOf(1, 1, 1)))
        val info = call("getInfo", options(input, extra(0, 0))).json.getJSONArray("inputsInfo").getJSONObject(0)
        // requiredImageSize echoes the model's 4 by 4 image dimensions, and each processed image
        // comes back as a non-empty string.
        assertEquals("""{"width":4,"height":4}""", info.getJSONObject("requiredImageSize").toString())
        assertTrue(info.getJSONArray("processedImages").getString(0).isNotEmpty())

        // Without resize each crop keeps its own size, turned with its rotation.
        val crops = image(JSONObject().put("x", 0).put("y", 0).put("width", 2).put("height", 3),
            JSONObject().put("x", 1).put("y", 1).put("width", 4).put("height", 3).put("rotation", 1))
            .put("resize", false).put("getProcessedImages", true)
        val processed = call("getInfo", options(crops, extra(0, 0))).json.getJSONArray("inputsInfo").getJSONObject(0)
        // Each box yields one processed image, so two boxes give two.
        assertEquals(2, processed.getJSONArray("processedImages").length())
    }

    @Test
    fun errorsReachTheErrorCallbackAndCloseTheSession() {
        // Each bad request is answered on the error callback with a code, and some codes are
        // followed by details after a colon.
        assertEquals("no_model_path", call("run", options().apply { remove("modelPath") }).text)
        assertTrue(call("run", options(image(box(0)), extra(1, 2)).put("inputs", JSONArray().put(JSONObject().put("name", "nope").put("data", JSONArray())))).text
            .contains("unknown_tensor_name: nope"))
        // Two images imply two batches, but six extra values form three pairs, so the batch counts
        // disagree.
        val mismatch = call("run", options(image(box(0), box(4)), extra(1, 2, 3, 4, 5, 6)))
        assertTrue(mismatch.text, mismatch.text.contains("inputs_size_mismatch"))
        // Only CPU is offered here, so asking for NPU fails.
        assertTrue(call("run", options(image(box(0)), extra(1, 2)).put("accelerators", JSONArray().put("NPU"))).text
            .contains("accelerator_is_unavailable: NPU"))
    }

    @Test
    fun closeSessionPageResetAndTimeoutsEndSessions() {
        // A session whose service went away still lets its binding go when it is closed.
        val orphan = call("run", options(image(box(0)), extra(1, 2)).put("sessionExpirationTime", 60_000)).json.getInt("sessionId")
        val host = shadowOf(activity.application)
        // The most recent binding belongs to the orphan session, and simulating its disconnect
        // leaves that session without a service.
        val connection = host.boundServiceConnections.last()
        connection.onServiceDisconnected(ComponentName(activity, LiteRTService::class.java))
        assertTrue(call("closeSession", JSONObject().put("sessionId", orphan)).ok)
        assertTrue(host.unboundServiceConnections.contains(connection))

        val first = call("run", options(image(box(0)), extra(1, 2))).json.getInt("sessionId")
        assertTrue(call("closeSession", JSONObject().put("sessionId", first)).ok)
        // getSession suspends, hence runBlocking. A null result means the session is gone.
        assertNull(runBlocking { ServiceSession.getSession(first) })

        // With a 50 ms expiration and no further calls, the session is gone after 300 ms of real
        // time, even though the main looper is not idled in between.
        val expiring = call("run", options(image(box(0)), extra(1, 2)).put("sessionExpirationTime", 50)).json.getInt("sessionId")
        Thread.sleep(300)
        assertNull(runBlocking { ServiceSession.getSession(expiring) })

        val kept = call("run", options(image(box(0)), extra(1, 2)).put("sessionExpirationTime", 60_000)).json.getInt("sessionId")
        assertEquals(kept, call("run", options(image(box(0)), extra(1, 2)).put("sessionId", kept)).json.getInt("sessionId"))
        // A page reset ends the kept session. Its old id then yields a new session instead of an
        // error.
        activity.systemWebView().cordovaWebView.pluginManager.onReset()
        assertNull(runBlocking { ServiceSession.getSession(kept) })
        assertNotEquals(kept, call("run", options(image(box(0)), extra(1, 2)).put("sessionId", kept)).json.getInt("sessionId"))
    }

    @Test
    fun unknownActionsAreRefusedByTheService() {
        // The session is created straight through ServiceSession, so that an action the plugin
        // does not offer can be sent to the service.
        val session = runBlocking { ServiceSession.getOrCreateSession(JSONObject(), LiteRTService::class.java, activity) }
        // Binding answers on the main looper, so the session runs on another thread meanwhile.
        val outcome = CompletableFuture.supplyAsync { runCatching { runBlocking { session.run("train", options(image(box(0)), extra(1, 2))) } } }
        // Idles the main looper in 10 ms steps until the other thread finishes, so the binding it
        // waits for can be answered.
        while (!outcome.isDone) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        val error = outcome.get().exceptionOrNull()
        // The service's refusal surfaces as a ServiceSessionError carrying the service's message.
        assertTrue(error is ServiceSessionError)
        assertEquals("unknown action", error!!.message)
    }

    @Test
    fun deviceInfoTellsTheSocAndTheNpuProvider() {
        val info = call("getDeviceInfo", JSONObject()).json
        assertTrue(info.has("socManufacturer") && info.has("socModel"))
        // In this test setup the version string is empty and both NPU provider flags are false.
        assertEquals("", info.getString("litertVersion"))
        assertEquals("""{"isDeviceSupported":false,"isLibraryReady":false}""", info.getJSONObject("npuProvider").toString())
    }

    @Test
    fun dataReachesTheModelInputsAsGiven() {
        // Three inputs of different element types (ints, 32-bit floats and signed bytes) check
        // that values reach each tensor buffer unchanged.
        val dataModel = writeModel(folder.newFile("data.tflite"),
            listOf(TensorSpec("ints", TensorType.INT32, -1, 3), TensorSpec("floats", TensorType.FLOAT32, 1, 2), TensorSpec("bytes", TensorType.INT8, 1, 2)),
            listOf(TensorSpec("scores", TensorType.FLOAT32, -1, 3)))
        val inputs = JSONArray().put(JSONObject().put("name", "ints").put("data", JSONArray(listOf(27, 28, 29))))
            .put(JSONObject().put("name", "floats").put("data", JSONArray(listOf(0.5, 2.0))))
            .put(JSONObject().put("name", "bytes").put("data", JSONArray(listOf(-5, 7))))
        // run() is called so that the inputs are loaded. Each buffer is then read back with the
        // reader for its type.
        val loaded = LiteRTModel(JSONObject().put("modelPath", dataModel.path).put("inputs", inputs)
            .put("outputs", JSONArray().put(JSONObject().put("name", "scores")))).apply { run() }.inputs.toList()
        assertEquals(listOf(27, 28, 29), loaded[0].buffer.readInt().toList())
        assertEquals(listOf(0.5F, 2.0F), loaded[1].buffer.readFloat().toList())
        assertEquals(listOf<Byte>(-5, 7), loaded[2].buffer.readInt8().toList())
    }

    @Test
    fun closingAModelReleasesItsEnvironment() {
        val loaded = LiteRTModel(options(extra(1, 2)))
        loaded.close()
        // env is private, so it is read by reflection. After close, any use of it throws
        // environment_closed.
        val env = ReflectionHelpers.getField<Environment>(loaded, "env")
        assertEquals("environment_closed", assertThrows(LiteRtException::class.java) { env.availableAccelerators }.message)
    }

    @Test
    fun rechunkRegroupsBytes() {
        // rechunk(4) joins a 3-byte buffer and a 6-byte buffer into 9 bytes and regroups them as
        // 4, 4 and 1, with the last chunk holding the remainder.
        val chunks = sequenceOf(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), ByteBuffer.wrap(byteArrayOf(4, 5, 6, 7, 8, 9)))
            .rechunk(4).map { ByteArray(it.remaining()).also { a -> it.get(a) }.toList() }.toList()
        assertEquals(listOf(listOf<Byte>(1, 2, 3, 4), listOf<Byte>(5, 6, 7, 8), listOf<Byte>(9)), chunks)
        // A chunk size of 0 is rejected with LiteRTRuntimeException.
        assertThrows(LiteRTRuntimeException::class.java) { sequenceOf(ByteBuffer.allocate(1)).rechunk(0).toList() }
    }

    @Test
    fun cachedSequenceReplaysWhatItPulledOnce() {
        var pulled = 0
        // pulled counts reads from the source. take(2) serves the first two items, the first full
        // toList also serves the third, and the second toList is served from the cache, so the
        // source is read three times in all. cachedValues then lists everything pulled.
        val cached = generateSequence(1) { it + 1 }.take(3).map { pulled++; it }.cached()
        assertEquals(listOf(1, 2), cached.take(2).toList())
        assertEquals(listOf(1, 2, 3), cached.toList())
        assertEquals(listOf(1, 2, 3), cached.toList())
        assertEquals(3, pulled)
        assertEquals(listOf(1, 2, 3), cached.cachedValues)
    }

    @Test
    fun messagePartsOverwriteOrAppendButLeaveNoGap() {
        val session = Session(LiteRTService())
        session.setMessagePart("abc", 0, 0, 10)
        // After "abc" and "d" the message is four characters long, and "B" replaces the character
        // at position 1.
        session.setMessagePart("d", 3, 3, 10)
        session.setMessagePart("B", 1, 2, 10)
        // A part at 6 would leave a gap after four characters and is rejected. A part whose third
        // argument is below its second is rejected, and so is a negative last argument.
        assertThrows(IllegalArgumentException::class.java) { session.setMessagePart("x", 6, 6, 10) }
        assertThrows(IllegalArgumentException::class.java) { session.setMessagePart("x", 2, 1, 10) }
        assertThrows(IllegalArgumentException::class.java) { session.setMessagePart("x", 0, 0, -1) }
    }
}
