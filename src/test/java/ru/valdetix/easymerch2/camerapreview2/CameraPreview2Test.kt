/*
 * Drives the CameraPreview2 plugin through MainActivity's exec path on Robolectric's fake cameras
 * and checks its answers and the views it adds. phoneCameras registers three fake cameras in the
 * shadow CameraManager. activityContextOnDisplay marks the activity context as one bound to a
 * display, and startCamera throws without it. call sends one action and waits for its first
 * result. sendUnanswered and applyControl cover actions whose answer never arrives because the
 * fake camera produces no capture result. The options tests build Camera2.Options directly with a
 * chosen screen density, so selectors, strategies and dp conversion are checked without opening a
 * camera.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import org.json.JSONArray
import org.json.JSONObject
import android.util.DisplayMetrics
import androidx.camera.core.CameraSelector
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.systemWebView
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class CameraPreview2Test {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a freshly started
     * activity.
     */
    private val activity: MainActivity = startMainActivity().get()

    /** Two back cameras and a front one, with the characteristics a phone reports. */
    private fun phoneCameras() {
        // Cameras added to this shadow are the ones the plugin finds when it lists the device's
        // cameras.
        val manager = shadowOf(activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Every camera gets the same sensor orientation, hardware level, capability and 1/3 EV
        // compensation step. Each size is offered in all three formats.
        fun camera(id: String, facing: Int, flash: Boolean, zoom: Range<Float>, exposure: Range<Int>, vararg sizes: Size) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
                set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, zoom)
                set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom.upper)
                set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, exposure)
                set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    // Internal (HAL) formats: BLOB for JPEG, IMPLEMENTATION_DEFINED and YUV_420_888.
                    for (size in sizes) for (format in intArrayOf(0x21, 0x22, 0x23)) addOutputSize(format, size)
                }.build())
            }
            manager.addCamera(id, characteristics)
        }
        // Camera 0's zoom maximum of 8 and exposure maximum of 6 are the top values of the merged
        // back-camera ranges checked later, because camera 2's ranges are lower.
        camera("0", CameraMetadata.LENS_FACING_BACK, true, Range(1f, 8f), Range(-6, 6), Size(4000, 3000), Size(1920, 1080), Size(640, 480), Size(320, 240))
        // The front camera is what camera option 2 selects, so its ranges are the ones returned
        // when camera 2 is requested.
        camera("1", CameraMetadata.LENS_FACING_FRONT, false, Range(0.5f, 4f), Range(-3, 9), Size(2560, 1920), Size(640, 480), Size(320, 240))
        // A second back lens, without a flash: options for the back camera match both.
        camera("2", CameraMetadata.LENS_FACING_BACK, false, Range(0.6f, 2f), Range(-12, 2), Size(1920, 1080), Size(320, 240))
    }

    /**
     * Returns the action's first result, failing after next's default of 20 seconds if none comes.
     */
    private fun call(action: String, vararg args: Any?) = activity.exec("CameraPreview2", action, *args).next()

    @Test
    fun cameraActionsWithoutAStartAnswerCameraNotOpened() {
        // Each of these needs an open camera, so before any startCamera each one answers
        // camera_not_opened.
        for (action in listOf("stopCamera", "takePicture", "takeSnapshot", "getFlashMode", "setZoom", "getZoom",
                "getLinearZoom", "getPreviewRect", "setFocus", "makePanoramicPhoto", "getExposureCompensation")) {
            assertEquals(action, "camera_not_opened", call(action, JSONObject()).text)
        }
        // canDisableShutterSound needs no camera and answers OK even before a start.
        assertTrue(call("canDisableShutterSound").ok)
    }

    /** On a phone the activity's context belongs to a display; Robolectric's does not say so. */
    private fun activityContextOnDisplay() {
        // ContextImpl's type field and its constant are not public, so both are read and written
        // by reflection.
        val contextImpl = Class.forName("android.app.ContextImpl")
        ReflectionHelpers.setField(activity.baseContext, "mContextType", ReflectionHelpers.getStaticField<Int>(contextImpl, "CONTEXT_TYPE_ACTIVITY"))
    }

    /**
     * Turns each element of a JSON array answer into its string form, so object elements come back
     * as JSON text.
     */
    private fun names(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.get(it).toString() } }

    @Test
    fun withoutADisplayStartCameraStopsAtTheScreenRotation() {
        phoneCameras()
        // The cameras exist, but the context is not marked as a display context, so reading the
        // screen rotation throws. That throw escapes exec itself instead of arriving as a plugin
        // result.
        assertThrows(UnsupportedOperationException::class.java) {
            activity.exec("CameraPreview2", "startCamera", JSONObject().put("camera", 1))
        }
    }

    @Test
    fun startCameraOpensThePreviewAndItsControlsAnswer() {
        phoneCameras()
        activityContextOnDisplay()
        // With no camera option only back cameras are listed, in id order: camera 0's four widths
        // and then camera 2's two. The front camera's 2560 is absent.
        val sizes = names(call("getSupportedPictureSizes", JSONObject()).message)
        assertEquals(listOf(4000, 1920, 640, 320, 1920, 320), sizes.map { JSONObject(it).getInt("width") })
        // Camera 1 is the back camera, as the options test below shows.
        assertTrue(call("startCamera", JSONObject().put("camera", 1).put("width", 100).put("height", 200)).ok)
        // A second start while the camera runs is refused with camera_started; the camera is not
        // reopened.
        assertEquals("camera_started", call("startCamera", JSONObject()).text)
        // A fresh preview starts at zoom ratio 1 and linear zoom 0. Exposure index 0 arrives as a
        // number, so it is read from message.
        assertEquals("1.0", call("getZoom").text)
        assertEquals("0.0", call("getLinearZoom").text)
        assertEquals("0", call("getExposureCompensation").message)
        assertEquals("""{"x":0,"y":0,"width":100,"height":200}""", call("getPreviewRect").message)
        // Only the given keys change: x and width are replaced, while y and height keep 0 and 200.
        assertTrue(call("setPreviewRect", JSONObject().put("x", 10).put("width", 50)).ok)
        assertEquals("""{"x":10,"y":0,"width":50,"height":200}""", call("getPreviewRect").message)
        assertTrue(call("setFocus", JSONObject().put("x", 10).put("y", 10)).ok)
        // This start had no capture options, so no ImageCapture is bound and reading or setting a
        // non-torch flash mode answers No image capture.
        assertEquals("No image capture", call("getFlashMode").text)
        assertEquals("No image capture", call("setFlashMode", "off").text)
        // Without forSnapshots there is no snapshot to wait for, so this answer is immediate,
        // unlike the timeout in the capture test.
        assertEquals("Snapshot is null", call("takeSnapshot", JSONObject()).text)
        assertTrue(call("stopCamera").ok)
        // After stopCamera the controls again answer camera_not_opened.
        assertEquals("camera_not_opened", call("getZoom").text)
    }

    @Test
    fun previewOptionsShapeThePreviewAndABadColourClosesIt() {
        phoneCameras()
        activityContextOnDisplay()
        // A colour the parser rejects fails the start, and the half-built preview is closed, so
        // the next start is accepted.
        assertEquals("Unknown color", call("startCamera", JSONObject().put("backgroundColor", "reddish")).text)
        assertTrue(call("startCamera", JSONObject().put("backgroundColor", "#336699").put("alpha", 0.5)
            .put("scaleType", "fill_start").put("toBack", true).put("tapToFocus", true)).ok)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Because toBack moved the web view to the end, the preview's container is the
        // second-to-last child of the content view, and the PreviewView is its first child.
        val container = content.getChildAt(content.childCount - 2) as FrameLayout
        val preview = container.getChildAt(0) as PreviewView
        // alpha and scaleType are applied to the PreviewView, while backgroundColor is applied to
        // its container.
        assertEquals(0.5f, preview.alpha)
        assertEquals(PreviewView.ScaleType.FILL_START, preview.scaleType)
        assertEquals(Color.parseColor("#336699"), (container.background as ColorDrawable).color)
        // toBack: the web view is brought in front of the preview that was added after it.
        assertEquals(activity.systemWebView(), content.getChildAt(content.childCount - 1))
    }

    @Test
    fun rangesAndFlashModesCoverTheChosenCameras() {
        phoneCameras()
        activityContextOnDisplay()
        assertTrue(call("startCamera", JSONObject()).ok)
        // Without a camera option both back cameras are merged: the minimum 0.6 comes from camera
        // 2 and the maximum 8 from camera 0.
        assertEquals("""{"min":0.6,"max":8}""", call("getZoomRange", JSONObject()).message)
        assertEquals("""{"min":0.5,"max":4}""", call("getZoomRange", JSONObject().put("camera", 2)).message)
        // Exposure merges the same way: the minimum -12 comes from camera 2 and the maximum 6 from
        // camera 0.
        assertEquals("""{"min":-12,"max":6}""", call("getExposureCompensationRange", JSONObject()).message)
        assertEquals("""{"min":-3,"max":9}""", call("getExposureCompensationRange", JSONObject().put("camera", 2)).message)
        // The back cameras include camera 0, which has a flash, so all four modes appear. The
        // front camera has no flash and offers only off.
        assertEquals(setOf("on", "off", "auto", "torch"), names(call("getSupportedFlashModes", JSONObject()).message).toSet())
        assertEquals(listOf("off"), names(call("getSupportedFlashModes", JSONObject().put("camera", 2)).message))
    }

    /** The front camera has no flash unit, so binding an ImageCapture waits for no torch result. */
    @Test
    fun captureOptionsBindAnImageCaptureWithItsFlashMode() {
        phoneCameras()
        activityContextOnDisplay()
        // An empty capture object supplies no quality, and the start fails with the JPEG quality
        // range error for too low a value.
        assertEquals("jpegQuality is out of range of [1, 100] (too low)",
            call("startCamera", JSONObject().put("camera", 2).put("capture", JSONObject())).text)
        assertTrue(call("startCamera", JSONObject().put("camera", 2).put("flashMode", "auto").put("forSnapshots", true)
            .put("capture", JSONObject().put("quality", 90))).ok)
        // The flashMode given at start is the ImageCapture's flash mode and reads back as auto.
        assertEquals("auto", call("getFlashMode").text)
        assertTrue(call("setFlashMode", "on").ok)
        assertEquals("on", call("getFlashMode").text)
        // An unknown mode is refused with its name in the message.
        assertEquals("Unknown flash mode blink", call("setFlashMode", "blink").text)
        // torch fails on the front camera because it has no flash unit.
        assertEquals("CameraX's own failure, not its wrapper", "No flash unit", call("setFlashMode", "torch").text)
        assertTrue(call("setCaptureOptions", JSONObject().put("quality", 50).put("minLatency", true)).ok)
        // Timer threads are listed before and after the snapshot so that only the ones it created
        // are checked. Each must end within two seconds of the timeout answer.
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet() }
        val before = timers()
        assertEquals("Snapshot timed out", call("takeSnapshot").text)
        // The snapshot's timer ends its thread once the wait is over.
        for (timer in timers() - before) assertFalse(timer.name, timer.apply { join(2_000) }.isAlive)
        // With an ImageCapture bound, these wait for a capture the fake camera never completes.
        sendUnanswered("takePicture", JSONObject().put("quality", 80).put("storeToFile", true))
        sendUnanswered("makePanoramicPhoto")
    }

    /** Sends an action whose answer waits for what Robolectric's camera never sends. */
    private fun sendUnanswered(action: String, vararg args: Any?) {
        val callback = activity.exec("CameraPreview2", action, *args)
        // next(1) throws AssertionError when no result comes within one second; that failure is
        // the outcome this helper expects.
        assertThrows(action, AssertionError::class.java) { callback.next(1) }
    }

    /**
     * Sends a control and reads its value back until the camera has applied it (CameraX posts it
     * to the main looper). The control's own answer waits for a capture result.
     */
    private fun applyControl(action: String, value: Any, read: String, expected: String) {
        // The control's callback is kept so that, after the value is applied, the test can check
        // that no answer has arrived.
        val callback = activity.exec("CameraPreview2", action, value)
        // Ten seconds, in nanoseconds.
        val deadline = System.nanoTime() + 10_000_000_000
        // Polls the read action every 20 ms and idles the main looper so CameraX's posted work
        // runs.
        while (call(read).text != expected && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(expected, call(read).text)
        // The value took effect, but the control's own answer still waits for a capture result the
        // fake camera never sends.
        assertTrue(action, callback.results.isEmpty())
    }

    @Test
    fun controlsTakeEffectAtOnceButTheirAnswerWaitsForACaptureResult() {
        phoneCameras()
        activityContextOnDisplay()
        assertTrue(call("startCamera", JSONObject().put("camera", 2)).ok)
        // A zoom of 10 is outside the front camera's range of 0.5 to 4 and is refused at once with
        // CameraX's message.
        assertEquals("Requested zoomRatio 10.0 is not within valid range [0.5 , 4.0]", call("setZoom", 10).text)
        applyControl("setZoom", 2, "getZoom", "2.0")
        // The linear zoom is passed as a string and still applies as 0.5.
        applyControl("setLinearZoom", "0.5", "getLinearZoom", "0.5")
        applyControl("setExposureCompensation", 3, "getExposureCompensation", "3")
        assertTrue(call("stopCamera").ok)
        // The restart uses the back cameras, which include one with a flash, so torch can be set
        // and read back.
        assertTrue(call("startCamera", JSONObject()).ok)
        applyControl("setFlashMode", "torch", "getFlashMode", "torch")
        // With no ImageCapture bound, picture and panorama fail at once instead of waiting like
        // the unanswered calls above.
        assertEquals("Unable to take picture", call("takePicture").text)
        assertEquals("Unable to take picture", call("makePanoramicPhoto").text)
    }

    /**
     * Builds Camera2.Options through an anonymous subclass, with display metrics whose density
     * defaults to 2, so each dp is two pixels.
     */
    private fun options(json: JSONObject, density: Float = 2f) =
        object : Camera2.Options(json, DisplayMetrics().apply { this.density = density }) {}

    @Test
    fun optionsChooseTheCameraAndAspectRatioOrRefuseUnknownOnes() {
        // No camera option and camera 1 both select the back camera, 2 selects the front, and any
        // other number throws CameraException with that number in the message.
        assertEquals(CameraSelector.DEFAULT_BACK_CAMERA, options(JSONObject()).getCameraSelector())
        assertEquals(CameraSelector.DEFAULT_BACK_CAMERA, options(JSONObject().put("camera", 1)).getCameraSelector())
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, options(JSONObject().put("camera", 2)).getCameraSelector())
        assertEquals("Unknown camera 3", assertThrows(Camera2.CameraException::class.java) {
            options(JSONObject().put("camera", 3)).getCameraSelector()
        }.message)
        // Without targetAspectRatio the 4:3 strategy is used, 2 selects 16:9, and 3 is refused.
        assertEquals(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY, options(JSONObject()).getAspectRatioStrategy())
        assertEquals(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY, options(JSONObject().put("targetAspectRatio", 2)).getAspectRatioStrategy())
        assertEquals("Unknown aspect ratio 3", assertThrows(Camera2.CameraException::class.java) {
            options(JSONObject().put("targetAspectRatio", 3)).getAspectRatioStrategy()
        }.message)
    }

    @Test
    fun dpBecomePixelsAndMaxResolutionFiltersByPixelCount() {
        // At density 2, a width of 100 dp reads as 200 pixels, and a missing height reads as 0.
        val sized = options(JSONObject().put("width", 100).put("x", 10.7).put("maxResolution", 2_000_000))
        assertEquals(200, sized.getDimensionInt("width"))
        assertEquals(0, sized.getDimensionInt("height"))
        val filter = sized.getResolutionSelector(0, 0).resolutionFilter!!
        // A maxResolution of 2,000,000 pixels keeps 1600x1200 (1,920,000) and drops 1920x1080
        // (2,073,600).
        assertEquals(listOf(Size(1600, 1200)), filter.filter(listOf(Size(1600, 1200), Size(1920, 1080)), 0))
        // Without maxResolution no filter is set.
        assertNull(options(JSONObject()).getResolutionSelector(0, 0).resolutionFilter)
        // Asking for 640 by 480 bounds the strategy at that size, falling back to the closest
        // lower size, then the closest higher.
        val exact = options(JSONObject()).getResolutionSelector(640, 480).resolutionStrategy!!
        assertEquals(Size(640, 480), exact.boundSize)
        assertEquals(ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER, exact.fallbackRule)
    }
}
