/*
 * Exercises the ImageStitcher plugin's image actions on synthetic pictures. The actions cover
 * stitching still images and video frames into one panorama, sharpness scores, a 16-hex-digit
 * hash, and duplicate checks. All test pictures are cut from one 900 by 300 scene, so overlapping
 * crops share content that can be matched. Each action answers a JSON object on the success
 * callback or a text message on the error callback.
 */
package ru.valdetix.easymerch2.imagestitcher

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.blurred
import ru.valdetix.easymerch2.crop
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.save
import ru.valdetix.easymerch2.scene
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.text
import ru.valdetix.easymerch2.writeGifVideo

@RunWith(RobolectricTestRunner::class)
class ImageStitcherTest {
    @get:Rule val folder = TemporaryFolder()
    private val activity: MainActivity = startMainActivity().get()
    private val wide = scene(900, 300)
    /**
     * Both pictures are lazy so their files are created only after the TemporaryFolder rule has
     * set up its folder. Both hold the same 300 pixel slice, one of them blurred.
     */
    private val sharp by lazy { wide.crop(0, 300).save(folder.newFile("sharp.png")) }
    private val blurred by lazy { wide.crop(0, 300).blurred(7).save(folder.newFile("blurred.png")) }

    private fun call(action: String, vararg args: Any) = activity.exec("ImageStitcher", action, *args).next()

    private fun measure(action: String, path: File, key: String) =
        call(action, JSONObject().put("path", path.path)).json.getDouble(key)

    @Test
    fun processStitchesAPanorama() {
        // Three 400 pixel crops start at 0, 250 and 500, so neighbours overlap by 150 pixels and
        // together they cover all 900.
        val parts = listOf(0, 250, 500).map { wide.crop(it, 400).save(folder.newFile("part$it.png")).path }
        val output = File(folder.root, "panorama.jpg")
        val result = call("process", JSONObject().put("images", org.json.JSONArray(parts)).put("output", output.path)).json
        assertEquals(output.path, result.getString("path"))
        assertTrue(output.length() > 0)
        // The result must be wider than any single part, which shows the parts were joined.
        assertTrue(result.getInt("width") > 500)
        assertTrue(result.getInt("height") > 200)
    }

    @Test
    fun processVideoStitchesEveryFrameStepthFrame() {
        // Eleven crops 50 pixels apart form a panning GIF. frameStep 5 limits stitching to every
        // fifth frame, and the result must still be wider than 500 pixels.
        val video = writeGifVideo(folder.newFile("pan.gif"), (0..10).map { wide.crop(it * 50, 400) })
        val output = File(folder.root, "video.jpg")
        val result = call("processVideo", JSONObject().put("video", video.path).put("output", output.path).put("frameStep", 5)).json
        assertTrue(output.length() > 0)
        assertTrue(result.getInt("width") > 500)
    }

    @Test
    fun aSharpImageScoresAboveItsBlurredCopy() {
        // Higher laplacian and fft values mean a sharper picture here. The BRISQUE score needs its
        // model and range files given by path, and the test only checks that it is finite and
        // differs between the two pictures.
        assertTrue(measure("calcLaplacian", sharp, "laplacian") > measure("calcLaplacian", blurred, "laplacian"))
        assertTrue(measure("calcFft", sharp, "fft") > measure("calcFft", blurred, "fft"))
        val brisque = { file: File ->
            call("calcBrisque", JSONObject().put("path", file.path)
                .put("model", "/usr/share/opencv4/quality/brisque_model_live.yml")
                .put("range", "/usr/share/opencv4/quality/brisque_range_live.yml")).json.getDouble("brisque")
        }
        assertTrue(brisque(sharp).isFinite())
        assertTrue(brisque(sharp) != brisque(blurred))
    }

    @Test
    fun calcQualityAndCheckDuplicates() {
        val quality = call("calcQuality", JSONObject().put("path", sharp.path)).json
        // calcQuality reports the same laplacian value as calcLaplacian, plus a hash of 16 hex
        // digits, which is 64 bits.
        assertEquals(measure("calcLaplacian", sharp, "laplacian"), quality.getDouble("laplacian"), 1e-6)
        assertTrue(quality.getString("hash").matches(Regex("[0-9a-f]{16}")))
        val again = call("calcQuality", JSONObject().put("path", sharp.path)).json
        val other = call("calcQuality", JSONObject().put("path", wide.crop(600, 300).save(folder.newFile("other.png")).path)).json

        // The third argument is the threshold, 60. Two results for the same picture match in all
        // 64 positions, while a different slice falls below 60 and is not a duplicate.
        val same = call("checkDuplicates", quality, again, 60).json
        assertEquals(64, same.getInt("matches"))
        assertTrue(same.getBoolean("duplicate"))
        val different = call("checkDuplicates", quality, other, 60).json
        assertTrue(different.getInt("matches") < 60)
        assertFalse(different.getBoolean("duplicate"))
    }

    @Test
    fun aMissingFileAnswersTheErrorCallback() {
        val answer = call("calcLaplacian", JSONObject().put("path", "/no/such.png"))
        assertFalse(answer.ok)
        // The error text is the cannot_read_image prefix followed by the path. process fails the
        // same way when its only input is missing.
        assertEquals("cannot_read_image: /no/such.png", answer.text)
        assertFalse(call("process", JSONObject().put("images", org.json.JSONArray(listOf("/no/such.png"))).put("output", "/tmp/x.jpg")).ok)
    }
}
