/*
 * Wraps a CameraX camera for a Cordova web view: it binds a preview and an ImageCapture to the
 * activity's lifecycle, then serves flash, zoom, exposure, focus, picture, snapshot and panorama
 * requests. Requests arrive as JSONObject options. Each request wraps them in an Options subclass,
 * which turns keys into dp-converted sizes, camera selectors and resolution selectors. The camera,
 * preview, imageCapture and previewView fields are filled in by OpenPreview and setImageCapture.
 * Most other methods throw CameraException while those fields are still null. View and provider
 * work is hopped onto the UI thread through runOnUiThread, and CameraX futures are awaited through
 * awaitFuture. After close sets the closed flag, takePicture and takeSnapshot refuse to run.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Range
import android.util.Size
import android.util.TypedValue
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.exifinterface.media.ExifInterface
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.apache.cordova.CordovaWebView
import org.json.JSONObject

/**
 * Holds the mutable camera session state shared by all the suspend entry points, and also by the
 * listener, callback and OpenPreview helpers, which receive this instance.
 */
class Camera2(
    internal val context: Context,
    internal val activity: AppCompatActivity,
    internal val executor: Executor,
    private val webView: CordovaWebView
) {
    private val mediaActionSound = MediaActionSound()
    /**
     * Last screen rotation applied to the use cases, as a Surface.ROTATION_* value.
     * checkOrientation compares it with the current rotation, and it is null when the display
     * could not be read.
     */
    private var currentCameraRotation: Int? = null

    /**
     * Maps the public flash-mode names to ImageCapture constants stored as strings. "TORCH" is not
     * a number, so toIntOrNull rejects it, and setFlashMode therefore handles "torch" before the
     * lookup.
     */
    private val flashModesMap: HashMap<String, String> = hashMapOf(
        "on" to ImageCapture.FLASH_MODE_ON.toString(),
        "off" to ImageCapture.FLASH_MODE_OFF.toString(),
        "auto" to ImageCapture.FLASH_MODE_AUTO.toString(),
        "torch" to "TORCH",
    )

    internal var previewView: PreviewView? = null
    internal var containerView: FrameLayout? = null
    internal var preview: Preview? = null
    internal var camera: Camera? = null

    internal var imageCapture: ImageCapture? = null
    /**
     * Options of the ImageCapture now bound; takePicture reads quality, format and storage choices
     * from them.
     */
    private var imageCaptureOptions: CaptureOptions? = null

    internal var bringViewToFront: View? = null
    internal var previewOptions: PreviewOptions? = null
    internal val orientationListener = OrientationListener(this, context)
    internal val sensorOrientationListener = SensorOrientationListener(this)
    /**
     * Set once by close and never cleared, so takePicture and takeSnapshot fail on a closed
     * instance.
     */
    private var closed = false

    class CameraException(message: String) : Exception(message)

    /**
     * Typed read access to a JSON options object; absent keys yield defaults instead of JSON
     * exceptions.
     */
    internal abstract class Options(protected val options: JSONObject, private val metrics: DisplayMetrics) {
        /**
         * An absent "camera" key means the back camera; 1 selects back and 2 selects front. Any
         * other number throws, so callers see a CameraException instead of a silent default.
         */
        fun getCameraSelector(): CameraSelector {
            if (!options.has("camera")) {
                return CameraSelector.DEFAULT_BACK_CAMERA
            }
            return when (options.getInt("camera")) {
                1 /* BACK */ -> CameraSelector.DEFAULT_BACK_CAMERA
                2 /* FRONT */ -> CameraSelector.DEFAULT_FRONT_CAMERA
                else -> throw CameraException("Unknown camera ${options.getInt("camera")}")
            }
        }

        /**
         * Same pattern as the camera key: absent or 1 gives 4:3 and 2 gives 16:9, each falling
         * back to automatic choice when the ratio is unavailable.
         */
        fun getAspectRatioStrategy(): AspectRatioStrategy {
            if (!options.has("targetAspectRatio")) {
                return AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
            }
            return when (options.getInt("targetAspectRatio")) {
                1 /* RATIO_4_3 */ -> AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                2 /* RATIO_16_9 */ -> AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                else -> throw CameraException("Unknown aspect ratio ${options.getInt("targetAspectRatio")}")
            }
        }

        fun has(key: String): Boolean {
            return options.has(key)
        }

        /**
         * Converts a dp value to pixels with the display metrics. For example, 100 dp at density
         * 2.625 gives 262.5, which toInt truncates to 262. A missing key yields 0.
         */
        fun getDimensionInt(key: String) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getInt(key).toFloat(), metrics).toInt()

        fun getInt(key: String, default: Int = 0): Int {
            return if (options.has(key)) options.getInt(key) else default
        }

        fun getBool(key: String): Boolean {
            return options.has(key) && options.getBoolean(key)
        }

        fun getFloat(key: String): Float {
            return if (options.has(key)) options.getDouble(key).toFloat() else 0f
        }

        fun getString(key: String, default: String = ""): String {
            return if (options.has(key)) options.getString(key) else default
        }

        /**
         * Builds a selector in a fixed order of precedence. highestAvailableResolution wins.
         * Otherwise a target size is set only when both sides are positive, and "fallbackToHigher"
         * picks which side to try first. Resolution mode, aspect ratio and the pixel-count filter
         * are applied in every case.
         */
        fun getResolutionSelector(width: Int, height: Int): ResolutionSelector {
            val resolutionSelector = ResolutionSelector.Builder()
            if (getBool("highestAvailableResolution")) {
                resolutionSelector.setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
            } else if (width > 0 && height > 0) {
                resolutionSelector.setResolutionStrategy(
                    ResolutionStrategy(
                        Size(
                            width,
                            height
                        ), if (getBool("fallbackToHigher")) ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER else ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                    )
                )
            }
            resolutionSelector.setAllowedResolutionMode(if (getBool("allowHighResolution")) ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE else ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
            resolutionSelector.setAspectRatioStrategy(getAspectRatioStrategy())
            val maxResolution = getInt("maxResolution")
            // maxResolution caps the pixel count rather than either side. With 2,100,000, a
            // 1920x1080 size (2,073,600 pixels) is kept and 2560x1440 is dropped. Zero or absent
            // disables the filter.
            if (maxResolution > 0) {
                resolutionSelector.setResolutionFilter {sizes, _ ->
                    sizes.filter {
                        it.height * it.width <= maxResolution
                    }
                }
            }
            return resolutionSelector.build()
        }
    }

    private class CommonOptions(options: JSONObject, metrics: DisplayMetrics) : Options(options, metrics)

    /**
     * Preview layout and behaviour options. Position and size are converted from dp to pixels
     * once, at construction.
     */
    internal class PreviewOptions(options: JSONObject, metrics: DisplayMetrics, view: View) : Options(options, metrics) {
        val x = getDimensionInt("x")
        val y = getDimensionInt("y")
        val width = getDimensionInt("width")
        val height = getDimensionInt("height")
        val tapToFocus = getBool("tapToFocus")
        val toBack = getBool("toBack")
        val alpha = getFloat("alpha")
        val disableShutterSound = getBool("disableShutterSound")
        val autoRotate = getBool("autoRotate")
        private val scaleTypes = mapOf(
            "fill_center" to PreviewView.ScaleType.FILL_CENTER,
            "fill_end" to PreviewView.ScaleType.FILL_END,
            "fill_start" to PreviewView.ScaleType.FILL_START,
            "fit_center" to PreviewView.ScaleType.FIT_CENTER,
            "fit_end" to PreviewView.ScaleType.FIT_END,
            "fit_start" to PreviewView.ScaleType.FIT_START,
        )
        /**
         * Unknown or missing scaleType names fall back to FIT_CENTER.
         */
        val scaleType = scaleTypes[getString("scaleType")] ?: PreviewView.ScaleType.FIT_CENTER
        val backgroundColor = getString("backgroundColor")
        val compatibleMode = getBool("compatibleMode")
        val flashMode = getString("flashMode", "off")
        /**
         * forSnapshots creates snapshot options from an empty object, which sizes the analyzer to
         * the view. Otherwise a nested "snapshotOptions" object is used, and without either the
         * value is null.
         */
        val snapshotOptions = if (getBool("forSnapshots")) {
            SnapshotInitOptions(JSONObject(), metrics, view)
        } else {
            if (has("snapshotOptions")) {
                SnapshotInitOptions(options.getJSONObject("snapshotOptions"), metrics, view)
            } else {
                null
            }
        }

        /**
         * Passing 0x0 means no target size, so only highestAvailableResolution, aspect ratio, mode
         * and maxResolution shape the preview.
         */
        fun getResolutionSelector(): ResolutionSelector {
            return super.getResolutionSelector(0, 0)
        }
    }

    /**
     * Options for a still capture. width and height are dp-converted and become the target
     * resolution.
     */
    private class CaptureOptions(options: JSONObject, metrics: DisplayMetrics) : Options(options, metrics) {
        val width = getDimensionInt("width")
        val height = getDimensionInt("height")
        val quality = getInt("quality")
        val storeToFile = getBool("storeToFile")
        val outputFormat = getString("outputFormat")
        val rotateImageWithoutExif = getBool("rotateImageWithoutExif")
        /**
         * minLatency chooses latency over quality; absent means maximize quality.
         */
        val captureMode = if (getBool("minLatency"))
            ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
        else
            ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
        val disableFrontCameraMirror = getBool("disableFrontCameraMirror")

        fun getResolutionSelector(): ResolutionSelector {
            return super.getResolutionSelector(width, height)
        }
    }

    /**
     * width and height are read as given, not dp-converted. Each one missing defaults to the
     * view's current pixel size, which is 0 if the view is not yet laid out.
     */
    internal class SnapshotInitOptions(options: JSONObject, metrics: DisplayMetrics, private val view: View) : Options(options, metrics) {
        fun getResolutionSelector(): ResolutionSelector {
            return super.getResolutionSelector(
                getInt("width", view.width),
                getInt("height", view.height))
        }
    }

    private class SnapshotOptions(options: JSONObject, metrics: DisplayMetrics) : Options(options, metrics) {
        /**
         * Snapshot JPEG quality defaults to 100 when not given.
         */
        val quality = getInt("quality", 100)
        val storeToFile = getBool("storeToFile")
    }

    /**
     * Torch state takes priority: a lit torch reports "torch" regardless of the capture flash
     * mode. Otherwise the capture's numeric mode is reverse-looked-up in flashModesMap.
     */
    val flashMode: String
        get() {
            val camera = getCamera()
            if (camera.cameraInfo.torchState.value == TorchState.ON) {
                return "torch"
            }
            val imageCapture = imageCapture ?: throw CameraException("No image capture")
            return keyByValue(flashModesMap, imageCapture.flashMode.toString()) ?: throw CameraException("Unknown flash mode ${imageCapture.flashMode}")
        }

    val zoom: Float
        get() { return (getCamera().cameraInfo.zoomState.value ?: throw CameraException("Zoom state is undefined")).zoomRatio }

    val linearZoom: Float
        get() { return (getCamera().cameraInfo.zoomState.value ?: throw CameraException("Zoom state is undefined")).linearZoom }

    val exposureCompensation: Int
        get() { return getCamera().cameraInfo.exposureState.exposureCompensationIndex }

    internal var snapshotCompleter: CallbackToFutureAdapter.Completer<ImageProxy>? = null
    internal var snapshotAnalyzer: ImageAnalysis? = null
    internal var panoramicPhotoJob: Job? = null
    /**
     * API 30 and later read the display from the context; older versions use the deprecated
     * default display of the WindowManager. Null when neither is available.
     */
    private fun getCurrentScreenRotation(): Int? {
        val display: Display?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.display
        } else {
            @Suppress("DEPRECATION")
            display = (activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        }
        return display?.rotation
    }
    private fun getCamera(): Camera {  return camera ?:throw CameraException("Camera not opened") }
    /**
     * mkdirs makes sure the cache directory exists before a file path inside it is handed out.
     */
    private fun getTempDirectoryPath(): String {
        val cache = activity.cacheDir
        cache.mkdirs()
        return cache.absolutePath
    }
    /**
     * Names a JPEG in the cache directory with the first 8 hex characters of a random UUID, so
     * repeated captures do not overwrite one another.
     */
    private fun getTempFilePath() = getTempDirectoryPath() + "/camera_preview2_capture_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8) + ".jpg"
    private fun getTempWebpPath() = getTempDirectoryPath() + "/camera_preview2_capture_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8) + ".webp"
    /**
     * Posts a RunOnUiThreadRunnable built from the continuation and the block. The caller stays
     * suspended until that continuation is resumed with the block's value or an exception.
     */
    internal suspend fun <T> runOnUiThread(block: () -> T): T = suspendCancellableCoroutine<T> { continuation ->
        activity.runOnUiThread(RunOnUiThreadRunnable(continuation, block))
    }
    /**
     * Suspends until ProcessCameraProvider.getInstance completes. The listener runs on the shared
     * executor.
     */
    internal suspend fun getCameraProvider(): ProcessCameraProvider = suspendCancellableCoroutine<ProcessCameraProvider> {continuation ->
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(GetCameraProviderRunnable(continuation, future), executor)
    }

    /**
     * A null JSON means the currently open camera only, and throws if none is open. Otherwise it
     * means the cameras matching the JSON's "camera" selector.
     */
    private suspend fun camerasByOptions(jsonOptions: JSONObject?): List<CameraInfo> {
        if (jsonOptions == null) {
            return listOf(camera?.cameraInfo ?:throw CameraException("No camera specified"))
        }
        return camerasByOptions(CommonOptions(jsonOptions, activity.resources.displayMetrics))
    }

    /**
     * Filters every camera the provider knows by the options' selector, so the list can hold
     * several cameras facing the same direction.
     */
    private suspend fun camerasByOptions(options: Options): List<CameraInfo> {
        val provider = getCameraProvider()
        return options.getCameraSelector().filter(provider.availableCameraInfos)
    }

    /**
     * Linear reverse lookup returning the first key whose value matches, or null.
     */
    private fun <T, K> keyByValue(hashMap: HashMap<T, K>, value: K): T? {
        return hashMap.entries.firstOrNull { it.value == value }?.key
    }
    /**
     * Erases the type to Any? for the runnable, then casts back to T. The listener runs on the
     * shared executor.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> awaitFuture(future: ListenableFuture<T>): T = suspendCancellableCoroutine<Any?> { continuation ->
        future.addListener(AwaitFutureRunnable(future as ListenableFuture<Any?>, continuation), executor)
    } as T

    /**
     * Torch is switched on and the capture flash mode is left as it was. Any other mode first
     * turns the torch off, only when a flash unit exists, then sets the numeric capture flash
     * mode. An unknown name throws after the torch has already been turned off.
     */
    suspend fun setFlashMode(value: String) {
        val camera = getCamera()
        if (value == "torch") {
            awaitFuture(camera.cameraControl.enableTorch(true))
            return
        }
        val imageCapture = imageCapture ?: throw CameraException("No image capture")
        if (camera.cameraInfo.hasFlashUnit()) {
            awaitFuture(camera.cameraControl.enableTorch(false))
        }
        imageCapture.flashMode = (flashModesMap[value] ?: throw CameraException("Unknown flash mode $value")).toIntOrNull() ?: throw CameraException("Unknown flash mode $value")
    }

    /**
     * Reports only "off" when no matching camera has a flash unit, otherwise every key of
     * flashModesMap including "torch". reduce throws if the camera list is empty.
     */
    suspend fun getSupportedFlashModes(jsonOptions: JSONObject?): List<String> {
        val cameras = camerasByOptions(jsonOptions)
        if (!cameras.map { it.hasFlashUnit() }.reduce {acc, b -> acc || b }) {
            return listOf("off")
        }
        return flashModesMap.keys.toList()
    }

    suspend fun setZoom(zoom: Float) {
        awaitFuture(getCamera().cameraControl.setZoomRatio(zoom))
    }

    /**
     * Returns the union of all matching cameras' zoom ranges. For example, [1, 8] and [0.5, 4]
     * give [0.5, 8]. A camera without a zoom state throws.
     */
    suspend fun getZoomRange(jsonOptions: JSONObject?): Range<Float> {
        val cameras = camerasByOptions(jsonOptions)
        return cameras.map {
            it.zoomState.value?.run {
                return@map Range(minZoomRatio, maxZoomRatio)
            } ?: throw CameraException("Zoom state is undefined")
        }.reduce { range1, range2 ->
            Range(
                range1.lower.coerceAtMost(range2.lower),
                range1.upper.coerceAtLeast(range2.upper)
            )
        }
    }

    suspend fun setLinearZoom(zoom: Float) {
        awaitFuture(getCamera().cameraControl.setLinearZoom(zoom))
    }

    suspend fun setExposureCompensation(value: Int) {
        awaitFuture(getCamera().cameraControl.setExposureCompensationIndex(value))
    }

    /**
     * Union of exposure index ranges, as with zoom. For example, [-12, 12] and [-6, 8] give [-12,
     * 12].
     */
    suspend fun getExposureCompensationRange(jsonOptions: JSONObject?): Range<Int> {
        val cameras = camerasByOptions(jsonOptions)
        return cameras.map {
            it.exposureState.exposureCompensationRange
        }.reduce { range1, range2 ->
            Range(
                range1.lower.coerceAtMost(range2.lower),
                range1.upper.coerceAtLeast(range2.upper)
            )
        }
    }

    /**
     * The new capture is built before anything is unbound. The old one is unbound and the new one
     * bound to the preview's camera selector on the UI thread. The fields are updated only after
     * binding returns, so a throw from bindToLifecycle leaves them unchanged.
     */
    suspend fun setImageCapture(jsonOptions: JSONObject) {
        val options = CaptureOptions(jsonOptions, activity.resources.displayMetrics)
        val newImageCapture = ImageCapture.Builder()
            .setResolutionSelector(options.getResolutionSelector())
            .setCaptureMode(options.captureMode)
            .setJpegQuality(options.quality)
            .setOutputFormat(if (options.outputFormat == "webp") ImageCapture.OUTPUT_FORMAT_RAW else ImageCapture.OUTPUT_FORMAT_JPEG)
            .build()
        val provider = getCameraProvider()
        runOnUiThread {
            imageCapture?.also { provider.unbind(it) }
            provider.bindToLifecycle(activity,
                previewOptions?.getCameraSelector() ?: throw CameraException("No preview"),
                newImageCapture
            )
        }
        imageCaptureOptions = options
        imageCapture = newImageCapture
    }

    internal fun playShutterSound() {
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
    }

    suspend fun openPreview(jsonOptions: JSONObject, view: View) {
        // OpenPreview runs on the Default dispatcher, off the main thread.
        withContext(Dispatchers.Default) {
            OpenPreview(jsonOptions, this@Camera2, view)(this)
        }
    }

    private fun isLandscape(rotation: Int) = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270

    /**
     * Keeps use-case target rotation in step with the screen. It returns early when either
     * rotation is unknown or nothing changed. The target rotations are updated even without a
     * preview view, but the stored rotation only advances when one exists.
     */
    internal suspend fun checkOrientation() {
        val newScreenRotation = getCurrentScreenRotation() ?: return
        val newCameraRotation = currentCameraRotation ?: return
        if (newScreenRotation == newCameraRotation) {
            return
        }
        preview?.targetRotation = newScreenRotation
        imageCapture?.targetRotation = newScreenRotation
        snapshotAnalyzer?.targetRotation = newScreenRotation
        val previewView = previewView ?: return
        currentCameraRotation = newScreenRotation
        // Resizing is needed only when the change crosses between portrait and landscape. For
        // example, ROTATION_0 to ROTATION_90 swaps width with height and x with y, while
        // ROTATION_90 to ROTATION_270 changes only target rotation.
        val landscapeChanged = isLandscape(newScreenRotation) != isLandscape(newCameraRotation)
        if (previewOptions?.autoRotate == true && landscapeChanged) {
            runOnUiThread {
                setViewBoundaries(previewView, previewView.height, previewView.width, previewView.y, previewView.x)
            }
        }
    }

    /**
     * Positions are offset by the web view's left and top margins when its layout params carry
     * them, so the preview lines up with web content coordinates.
     */
    internal fun setViewBoundaries(view: PreviewView, width: Int, height: Int, x: Float, y: Float) {
        view.layoutParams = FrameLayout.LayoutParams(width, height)
        view.x = x + (webView.view.layoutParams.let {
            if (it is ViewGroup.MarginLayoutParams) it.leftMargin else 0
        })
        view.y = y + (webView.view.layoutParams.let {
            if (it is ViewGroup.MarginLayoutParams) it.topMargin else 0
        })
    }

    /**
     * Marks the instance closed first, then stops both orientation sources so checkOrientation is
     * not triggered during teardown.
     */
    suspend fun close() {
        closed = true
        if (orientationListener.canDetectOrientation()) {
            orientationListener.disable()
        }
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(sensorOrientationListener)
        // closeProviderJob runs concurrently while the container is removed and the chosen view is
        // brought back to the front on the UI thread. Its result is the provider whose use cases
        // are then all unbound.
        withContext(Dispatchers.Default) {
            val bindJob = async {
                closeProviderJob()
            }
            containerView?.also {
                val parent = it.parent
                runOnUiThread {
                    (parent as? ViewGroup)?.removeView(containerView)
                }
            }
            bringViewToFront?.also {
                runOnUiThread {
                    bringViewToFront?.bringToFront()
                }
            }
            val provider = bindJob.await()
            runOnUiThread {
                provider.unbindAll()
            }
        }
        // Nothing can start a capture any more, so the shutter sound is let go.
        mediaActionSound.release()
    }

    /**
     * First tries to decode the bytes as an encoded image. If that fails and a resolution is
     * known, it treats them as NV21 frame data. The bitmap is then recompressed as WebP at the
     * given quality. Any exception, or an undecodable input, yields null.
     */
    private fun convertRawToWebP(rawStream: ByteArrayOutputStream, resolution: Size?, quality: Int): ByteArray? {
        return try {
            val rawData = rawStream.toByteArray()
            val bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.size)
                ?: (if (resolution != null) convertYuvToBitmap(rawData, resolution) else null)
                ?: return null
            val webpStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, webpStream)
            bitmap.recycle()
            webpStream.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Goes through an in-memory JPEG at quality 100, because YuvImage can only compress to JPEG
     * and cannot produce a Bitmap directly.
     */
    private fun convertYuvToBitmap(yuvData: ByteArray, resolution: Size): Bitmap? {
        return try {
            val yuvImage = YuvImage(yuvData, ImageFormat.NV21, resolution.width, resolution.height, null)
            val jpegStream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, resolution.width, resolution.height), 100, jpegStream)
            val jpegData = jpegStream.toByteArray()
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any I/O failure is rethrown as CameraException, carrying the original message.
     */
    private fun saveWebPToFile(webpData: ByteArray): File {
        return try {
            val tempFile = File(getTempWebpPath())
            tempFile.outputStream().use { outputStream ->
                outputStream.write(webpData)
                outputStream.flush()
            }
            tempFile
        } catch (e: Exception) {
            throw CameraException("Failed to save WebP file: ${e.message}")
        }
    }

    /**
     * Optional options rebind a fresh ImageCapture before shooting; otherwise the last bound
     * capture and its options are reused.
     */
    suspend fun takePicture(captureOptionsJson: JSONObject?): String {
        if (closed) {
            throw CameraException("Camera closed")
        }
        captureOptionsJson?.also {
            setImageCapture(it)
        }
        val imageCapture = imageCapture ?: throw CameraException("Unable to take picture")
        val options = imageCaptureOptions ?: throw CameraException("Unable to take picture")
        val previewOptions = previewOptions ?: throw CameraException("Preview not opened")
        val rawStream = ByteArrayOutputStream()
        // CameraX writes straight to a temp file only for stored non-WebP output. WebP always goes
        // through the in-memory stream, because it must be converted before saving.
        val outputFileOptionsBuilder = if (options.storeToFile && options.outputFormat != "webp") {
            ImageCapture.OutputFileOptions.Builder(File(getTempFilePath()))
        } else {
            ImageCapture.OutputFileOptions.Builder(rawStream)
        }
        // Front-camera shots are mirrored horizontally unless disableFrontCameraMirror is set. The
        // check reads the camera's lens facing, not the options.
        if (!options.disableFrontCameraMirror && camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT) {
            outputFileOptionsBuilder.setMetadata(ImageCapture.Metadata().apply {
                isReversedHorizontal = true
            })
        }
        val outputFileOptions = outputFileOptionsBuilder.build()
        // The target rotation is read before the capture, so rotateImage uses the rotation that
        // was in force when the shot was taken.
        val rotation = imageCapture.targetRotation
        val outputFileResult = suspendCancellableCoroutine<ImageCapture.OutputFileResults> {continuation ->
            imageCapture.takePicture(outputFileOptions, executor, TakePictureCallback(continuation, previewOptions, this))
        }
        val resolution = imageCapture.resolutionInfo?.resolution
        if (options.storeToFile) {
            val filePath = if (options.outputFormat == "webp") {
                val webpData = convertRawToWebP(rawStream, resolution, options.quality) ?: throw CameraException("Failed convert raw to webp")
                saveWebPToFile(webpData).path
            } else {
                outputFileResult.savedUri?.path ?: throw CameraException("File not created")
            }
            // Rotation by pixels happens only when the file carries no EXIF orientation, so images
            // already tagged are left alone.
            if (options.rotateImageWithoutExif) {
                val exif = ExifInterface(filePath)
                val currentOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                if (currentOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                    rotateImage(filePath, rotation)
                }
            }
            return filePath
        }
        val dataToEncode = if (options.outputFormat == "webp") {
            convertRawToWebP(rawStream, resolution, options.quality) ?: throw CameraException("Cannot convert raw to webp")
        } else {
            rawStream.toByteArray()
        }
        // The in-memory result is returned as single-line Base64 of the JPEG or WebP bytes.
        return Base64.encodeToString(dataToEncode, Base64.NO_WRAP)
    }

    /**
     * Without an analyzer, the PreviewView's current bitmap is read on the UI thread. With one,
     * the next analyzed frame is awaited through snapshotCompleter.
     */
    suspend fun takeSnapshot(jsonOptions: JSONObject?): String {
        if (closed) {
            throw CameraException("Camera closed")
        }
        if (previewView == null || preview == null) {
            throw CameraException("Unable to take snapshot")
        }
        val options = SnapshotOptions(jsonOptions ?: JSONObject(), activity.resources.displayMetrics)
        val bitmap: Bitmap? = if (snapshotAnalyzer == null) {
            runOnUiThread {
                previewView?.bitmap
            }
        } else {
            // Publishes the completer so the analyzer side can complete this future with the next
            // frame.
            val future = CallbackToFutureAdapter.getFuture<ImageProxy> {
                snapshotCompleter = it
                "snapshotCompleter"
            }
            val timer = Timer()
            val timerTask = object : TimerTask() {
                override fun run() {
                    snapshotCompleter?.setException(CameraException("Snapshot timed out"))
                }
            }
            // If no frame arrives within 2000 ms, the future fails with "Snapshot timed out" and
            // awaitFuture throws.
            timer.schedule(timerTask, 2000)
            val image = try {
                awaitFuture(future)
            } finally {
                // Ends the timer's thread, whether a frame came or the wait timed out.
                timer.cancel()
            }
            val bitmap = image.toBitmap()
            image.close()
            bitmap
        }
        if (bitmap == null) {
            throw CameraException("Snapshot is null")
        }
        // A freshly created bitmap of the same size and config has no drawn pixels. A snapshot
        // equal to it shows nothing, so it is rejected.
        val emptyBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        if (bitmap.sameAs(emptyBitmap)) {
            bitmap.recycle()
            emptyBitmap.recycle()
            throw CameraException("Snapshot is empty")
        }
        emptyBitmap.recycle()
        if (!options.storeToFile) {
            val byteStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, byteStream)
            bitmap.recycle()
            // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP used by takePicture.
            return Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT)
        }
        val path = getTempFilePath()
        // The stream is opened on the IO dispatcher. The JPEG is then written by use, which closes
        // the stream even if compress throws.
        val fileStream = withContext(Dispatchers.IO) {
            openFileStream(path)
        }
        fileStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, it) }
        bitmap.recycle()
        return path
    }

    /**
     * Sizes from every matching camera are concatenated without removing duplicates.
     * High-resolution JPEG sizes are added only when allowHighResolution is set.
     */
    suspend fun getSupportedPictureSizes(jsonOptions: JSONObject?): List<Size> {
        val options = CommonOptions(jsonOptions ?: JSONObject(), activity.resources.displayMetrics)
        val sizes = mutableListOf<Size>()
        val cameras = camerasByOptions(jsonOptions)
        for (cameraInfo in cameras) {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val characteristics = cameraManager.getCameraCharacteristics(Camera2CameraInfo.from(cameraInfo).cameraId)
            val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            configurationMap?.getOutputSizes(ImageFormat.JPEG)?.also {
                sizes.addAll(it)
            }
            if (options.getBool("allowHighResolution")) {
                configurationMap?.getHighResolutionOutputSizes(ImageFormat.JPEG)?.also {
                    sizes.addAll(it)
                }
            }
        }
        return sizes
    }

    /**
     * Each of x, y, width and height that is present is dp-converted. Absent ones keep the view's
     * current pixel value.
     */
    suspend fun setPreviewRect(jsonOptions: JSONObject) {
        val previewView = previewView ?: throw CameraException("No preview")
        val options = CommonOptions(jsonOptions, activity.resources.displayMetrics)
        runOnUiThread {
            setViewBoundaries(
                previewView,
                if (options.has("width")) options.getDimensionInt("width") else previewView.width,
                if (options.has("height")) options.getDimensionInt("height") else previewView.height,
                if (options.has("x")) options.getDimensionInt("x").toFloat() else previewView.x,
                if (options.has("y")) options.getDimensionInt("y").toFloat() else previewView.y,
            )
        }
    }

    /**
     * Converts the view's pixel geometry back to dp by dividing by density. For example, x = 100
     * and width = 600 at density 2.0 give left 50 and right 350. x here includes any web view
     * margin added by setViewBoundaries.
     */
    fun getPreviewRect(): Rect {
        val previewView = previewView ?: throw CameraException("No preview")
        val density = activity.resources.displayMetrics.density
        val left = (previewView.x / density).toInt()
        val top = (previewView.y / density).toInt()
        return Rect(
            left,
            top,
            left + (previewView.width / density).toInt(),
            top + (previewView.height / density).toInt()
        )
    }

    /**
     * Coordinates are dp-converted, then applied on the UI thread, where the PreviewView's
     * metering point factory is read.
     */
    suspend fun setFocus(jsonOptions: JSONObject) {
        val options = CommonOptions(jsonOptions, activity.resources.displayMetrics)
        runOnUiThread {
            setFocus(options.getDimensionInt("x").toFloat(), options.getDimensionInt("y").toFloat())
        }
    }

    /**
     * Throws without a camera, but returns silently without a preview view. disableAutoCancel
     * keeps the focus point until another action replaces it. The returned future is not awaited.
     */
    internal fun setFocus(x: Float, y: Float) {
        val camera = getCamera()
        val factory = previewView?.meteringPointFactory ?: return
        val autoFocusPoint = factory.createPoint(x, y)
        val action = FocusMeteringAction.Builder(autoFocusPoint)
            .disableAutoCancel()
            .build()
        camera.cameraControl.startFocusAndMetering(action)
    }

    /**
     * Starts at 90 degrees for landscape pixels and subtracts the capture rotation. A landscape
     * image taken at ROTATION_90 gives 0, so the file is left untouched. A landscape image at
     * ROTATION_0 gives 90, so it is rotated and rewritten as JPEG at quality 100.
     */
    private fun rotateImage(path: String, sensorRotation: Int) {
        val source = BitmapFactory.decodeFile(path)
        var angle = if (source.width > source.height) 90 else 0
        angle -= when (sensorRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        if (angle == 0) {
            source.recycle()
            return
        }
        val matrix = Matrix().apply {
            preRotate(angle.toFloat())
        }
        val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        context.contentResolver.openOutputStream(Uri.fromFile(File(path)))?.also {
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }?.close()
        rotated.recycle()
        source.recycle()
    }

    /**
     * Captures one frame into memory and rotates it by the frame's rotationDegrees. For example,
     * with 90 a 4000x3000 image becomes 3000x4000. The rotated copy is returned and the originals
     * are freed.
     */
    internal suspend fun getPhotoBitmap(imageCapture: ImageCapture): Bitmap {
        val image = suspendCancellableCoroutine<ImageProxy> {continuation ->
            imageCapture.takePicture(executor, PhotoCaptureCallback(continuation))
        }
        val bitmap = image.toBitmap()
        val matrixForPreserveRotation = Matrix().apply {
            setRotate(image.imageInfo.rotationDegrees.toFloat())
        }
        val finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrixForPreserveRotation, true)
        bitmap.recycle()
        image.close()
        return finalBitmap
    }

    /**
     * Builds a canvas wide enough for the first frame plus count slices of width pixels each. For
     * example, a 3000 px wide first frame gives 3000 + 100 × 10 = 4000. The first frame is drawn
     * at the left edge.
     */
    suspend fun makePanoramicPhoto(): String {
        return withContext(Dispatchers.Default) {
            val imageCapture = imageCapture ?: throw CameraException("Unable to take picture")
            val time = 25L
            val count = 10
            val width = 100
            val firstCapture = getPhotoBitmap(imageCapture)
            val resultBitmap = Bitmap.createBitmap(
                firstCapture.width + width * count,
                firstCapture.height,
                firstCapture.config ?: Bitmap.Config.ARGB_8888
            )
            // The crop covers the rightmost width columns of a frame: 2900 to 3000 for a 3000 px
            // frame.
            val sliceCrop = Rect(
                firstCapture.width - width,
                0,
                firstCapture.width,
                firstCapture.height
            )
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(firstCapture, 0f, 0f, null)
            // The shared offset starts at the first frame's right edge, where the next slice goes.
            val lastX = Ref.IntRef().apply { element = firstCapture.width }
            firstCapture.recycle()
            val job = launch {
                capturePanoramicChunks(count, imageCapture, lastX, width, sliceCrop, canvas, time)
            }
            // The chunk job is stored in panoramicPhotoJob before join, so it is reachable while
            // the panorama is being assembled.
            panoramicPhotoJob = job
            job.join()
            val path = getTempFilePath()
            val fileStream = withContext(Dispatchers.IO) {
                panoramicFileStream(path)
            }
            // The panorama is saved with the bound capture's JPEG quality and returned as a file
            // path.
            fileStream.use { resultBitmap.compress(Bitmap.CompressFormat.JPEG, imageCapture.jpegQuality, it) }
            resultBitmap.recycle()
            path
        }
    }

    companion object {
        const val TAG = "CameraPreview2.Camera2"
    }

    /**
     * Runs after the property initializers. It preloads the shutter sound so the first
     * playShutterSound call need not load it, and records the starting rotation as
     * checkOrientation's baseline.
     */
    init {
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)
        currentCameraRotation = getCurrentScreenRotation()
    }
}
