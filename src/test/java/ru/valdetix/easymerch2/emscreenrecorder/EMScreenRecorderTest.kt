/*
 * Drives the EMScreenRecorder plugin under Robolectric the way a web page would. startRecord opens
 * a screen capture request, and the test answers it through the shadow activity. The start
 * callback stays open and later carries a "start" event, then a "complete" event or an error.
 * stopRecord answers on its own separate callback and reports "not_started" when no recording is
 * running. A test that reaches the capture request must answer it before reading the start
 * callback, because the start event only follows that answer.
 */
package ru.valdetix.easymerch2.emscreenrecorder

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.hbisoft.hbrecorder.HBRecorder
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.RecordingCallback
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.plugin
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class EMScreenRecorderTest {
    private val activity: MainActivity = startMainActivity().get()
    private val folder = File(activity.cacheDir, "records")

    /**
     * Always writes into the cache "records" folder under the name "shift", overwriting any
     * outputPath or fileName in the given options. The assertions below show that the recorder
     * adds the .mp4 extension itself.
     */
    private fun start(options: JSONObject = JSONObject()): RecordingCallback =
        activity.exec("EMScreenRecorder", "startRecord", options.put("outputPath", folder.path).put("fileName", "shift"))

    /** The user's answer to the screen capture request, handed back as Android hands it. */
    private fun answerCapture(resultCode: Int) {
        // Takes the request the plugin started. A refused capture gets a null result Intent, while
        // RESULT_OK gets an empty Intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, if (resultCode == Activity.RESULT_OK) Intent() else null)
    }

    private fun stop() = activity.exec("EMScreenRecorder", "stopRecord").next()

    @Test
    fun startThenStopRecordsToTheFile() {
        // maxFileSize here is 1 shl 20, which is 1,048,576 bytes. These options only need to be
        // accepted by the plugin; the output is not checked against them.
        val callback = start(JSONObject().put("isHD", false).put("audioBitrate", 128000).put("maxFileSize", 1L shl 20))
        answerCapture(Activity.RESULT_OK)
        val started = callback.next()
        assertEquals("start", started.json.getString("type"))
        assertTrue(started.keepCallback)
        // The output file already exists when the start event arrives, before any stop.
        assertTrue(File(folder, "shift.mp4").exists())

        // stopRecord succeeds on its own callback. The completion still arrives on the start
        // callback and carries the absolute file path.
        assertTrue(stop().ok)
        val complete = callback.next().json
        assertEquals("complete", complete.getString("type"))
        assertEquals(File(folder, "shift.mp4").absolutePath, complete.getString("filePath"))
        // Once the recording has completed, a second stop finds nothing running.
        assertEquals("not_started", stop().text)
    }

    @Test
    fun recordingStopsByItselfAtMaxDuration() {
        // maxDuration is counted in seconds. Idling the main looper for 3 seconds lets the plugin
        // stop the recording by itself, with no stopRecord call.
        val callback = start(JSONObject().put("maxDuration", 3))
        answerCapture(Activity.RESULT_OK)
        callback.next()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("complete", callback.next().json.getString("type"))
    }

    @Test
    fun badOptionsRefusedCaptureAudioWithoutPermissionAndASecondStartAnswerErrors() {
        // A non-boolean isHD throws JSONException out of exec itself instead of reaching the
        // callback.
        assertThrows(JSONException::class.java) { start(JSONObject().put("isHD", "yes")) }
        val refused = start()
        answerCapture(Activity.RESULT_CANCELED)
        assertEquals("cancelled", refused.next().text)

        // Recording audio without RECORD_AUDIO is refused before any capture request is started,
        // so no answerCapture is needed here.
        assertEquals("permission_not_granted", start(JSONObject().put("recordAudio", true)).next().text)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val withAudio = start(JSONObject().put("recordAudio", true))
        // While the audio start still waits for its capture answer, another start is refused at
        // once. The pending start then goes on to its start event.
        assertEquals("already_started", start().next().text)
        answerCapture(Activity.RESULT_OK)
        assertEquals("start", withAudio.next().json.getString("type"))
    }

    @Test
    fun recorderErrorsReachTheStartCallbackAndEndTheRecording() {
        // A plain file at the folder's path keeps the recorder from writing its output. The
        // resulting error closes the start callback with keepCallback false and leaves no
        // recording running.
        folder.parentFile!!.mkdirs()
        folder.writeText("a file where the folder should be")
        val callback = start()
        answerCapture(Activity.RESULT_OK)
        val error = callback.next()
        assertFalse(error.ok)
        assertFalse(error.keepCallback)
        assertEquals("not_started", stop().text)

        // An error while recording; the recorder reports its completion after that.
        folder.delete()
        val recording = start()
        answerCapture(Activity.RESULT_OK)
        recording.next()
        val plugin = activity.plugin<EMScreenRecorder>("EMScreenRecorder")
        // Calls the recorder callbacks directly to simulate an encoder failure during a recording.
        // The error text goes to the start callback, and the completion reported afterwards leaves
        // the plugin with no recording running.
        plugin.HBRecorderOnError(HBRecorder.SETTINGS_ERROR, "encoder_failed")
        assertEquals("encoder_failed", recording.next().text)
        plugin.HBRecorderOnComplete()
        assertEquals("not_started", stop().text)
    }
}
