/*
 * Sets up and shows a CameraX preview from JSON options, storing the results on the shared Camera2
 * object. invoke turns the options into PreviewOptions and starts fetching the camera provider in
 * the background. While that runs, it builds the Preview, an optional ImageCapture and an optional
 * ImageAnalysis for snapshots. It then awaits the provider and runs bindPreview on the UI thread.
 * bindPreview creates the PreviewView, binds the use cases to the activity lifecycle and adds a
 * full-size container to the activity, raising the given view above it when toBack is set.
 * Tap-to-focus, orientation listeners and flash mode are set up only after binding, because they
 * rely on the previewView and imageCapture stored by then.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Writes its results into the Camera2 instance: previewOptions, preview, snapshotAnalyzer, camera,
 * previewView, containerView and bringViewToFront.
 */
class OpenPreview(private val jsonOptions: JSONObject, private val camera: Camera2, private val view: View) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val displayMetrics = camera.activity.resources.displayMetrics
        val previewOptions = Camera2.PreviewOptions(jsonOptions, displayMetrics, view)
        camera.previewOptions = previewOptions

        // The provider request starts first so it overlaps with building the use cases; nothing
        // waits on it until just before binding.
        val cameraProviderPromise = scope.async { camera.openPreviewProviderJob() }

        val previewBuilder = Preview.Builder()
        previewBuilder.setResolutionSelector(previewOptions.getResolutionSelector())
        val preview = previewBuilder.build()
        camera.preview = preview

        if (jsonOptions.has("capture")) {
            val captureOptions = jsonOptions.getJSONObject("capture")
            camera.setImageCapture(captureOptions)
        }
        // Read back from Camera2 after the optional setup, so null here means no capture use case
        // is bound; flash mode is skipped in that case.
        val imageCapture = camera.imageCapture

        // Only created when snapshot options exist. KEEP_ONLY_LATEST drops frames that arrive
        // while one is still held, and rotation is enabled so delivered images are already
        // upright.
        val imageAnalysis = previewOptions.snapshotOptions?.let { snapshotOptions ->
            val builder = ImageAnalysis.Builder()
            builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            builder.setOutputImageRotationEnabled(true)
            builder.setResolutionSelector(snapshotOptions.getResolutionSelector())
            builder.build().apply {
                // Each frame is offered to a pending snapshot request. If none takes it, the frame
                // is closed at once, because an unclosed image stops CameraX from delivering
                // further frames.
                setAnalyzer(this@OpenPreview.camera.executor) { imageProxy ->
                    if (this@OpenPreview.camera.snapshotCompleter?.set(imageProxy) != true) {
                        // no execution: image was not used, so it can be closed
                        imageProxy.close()
                    }
                }
            }
        }
        camera.snapshotAnalyzer = imageAnalysis

        val cameraSelector = previewOptions.getCameraSelector()
        val processCameraProvider = cameraProviderPromise.await()

        // View creation and lifecycle binding must happen on the UI thread; the bound Camera it
        // returns is stored for later focus and flash calls.
        camera.camera = camera.runOnUiThread {
            bindPreview(camera, previewOptions, preview, processCameraProvider, cameraSelector, view, imageCapture, imageAnalysis)
        }

        if (previewOptions.tapToFocus) {
            // Every touch is consumed, but only ACTION_UP triggers focusing, at the touch point in
            // the preview view's own pixel coordinates.
            camera.previewView?.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action != MotionEvent.ACTION_UP) return@setOnTouchListener true
                camera.setFocus(motionEvent.x, motionEvent.y)
                true
            }
        }

        // Two sources feed orientation checks: the system orientation listener, when it can detect
        // orientation, and the rotation-vector sensor registered below.
        if (camera.orientationListener.canDetectOrientation()) {
            camera.orientationListener.enable()
        }
        val sensorManager = camera.context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.registerListener(camera.sensorOrientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_NORMAL)

        if (camera.imageCapture != null) {
            camera.setFlashMode(previewOptions.flashMode)
        }
    }

    /**
     * Must run on the UI thread. Returns the Camera from bindToLifecycle; the rest of its work is
     * view setup with side effects on Camera2 and the activity.
     */
    private fun bindPreview(camera: Camera2, previewOptions: Camera2.PreviewOptions, preview: Preview, cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector, view: View, imageCapture: ImageCapture?, imageAnalysis: ImageAnalysis?): Camera {
        val cameraPreview = PreviewView(camera.context)
        camera.previewView = cameraPreview
        cameraPreview.scaleType = previewOptions.scaleType
        camera.setViewBoundaries(cameraPreview, previewOptions.width, previewOptions.height, previewOptions.x.toFloat(), previewOptions.y.toFloat())

        if (previewOptions.compatibleMode) {
            cameraPreview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        preview.setSurfaceProvider(cameraPreview.surfaceProvider)

        // Unbinding first releases use cases from any earlier session, so the provider holds only
        // this preview's group.
        cameraProvider.unbindAll()

        // The activity must implement LifecycleOwner or this cast throws; the camera then starts
        // and stops with that activity.
        val lifecycleOwner = camera.activity as LifecycleOwner
        val useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
        imageCapture?.let {
            useCaseGroup.addUseCase(it)
        }
        imageAnalysis?.let {
            useCaseGroup.addUseCase(it)
        }
        val boundCamera = cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup.build())

        val cameraLayoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val frameContainerLayout = FrameLayout(camera.context)
        frameContainerLayout.addView(cameraPreview)
        // An empty string means no background colour; otherwise parseColor throws
        // IllegalArgumentException on an unrecognised colour string.
        if (previewOptions.backgroundColor != "") {
            val color = Color.parseColor(previewOptions.backgroundColor)
            frameContainerLayout.setBackgroundColor(color)
            cameraPreview.setBackgroundColor(color)
        }
        camera.containerView = frameContainerLayout
        // The container is added over the existing content at full size; the preview's own
        // position comes from setViewBoundaries above.
        camera.activity.addContentView(frameContainerLayout, cameraLayoutParams)
        // 0 is taken as "not set", so the preview keeps its default opacity.
        if (previewOptions.alpha != 0f) {
            cameraPreview.alpha = previewOptions.alpha
        }

        // Finds the ancestor of view that is a sibling of the container, makes it transparent and
        // brings it in front. Example: the content root holds webRoot and the container, and view
        // sits inside webRoot; the walk stops at webRoot.
        if (previewOptions.toBack) {
            val containerParent = frameContainerLayout.parent
            val viewParent = view.parent
            // Make the body tag transparent and the preview container to back
            view.setBackgroundColor(Color.TRANSPARENT)
            // When view's parent is already a sibling of the container, that parent is raised
            // directly and view is remembered.
            if (viewParent.parent != containerParent) {
                var iterParent: ViewParent? = viewParent
                while (iterParent != null) {
                    if (iterParent.parent == containerParent) {
                        break
                    }
                    iterParent = iterParent.parent
                }

                if (iterParent != null) {
                    val actualViewParent = iterParent as ViewGroup
                    actualViewParent.setBackgroundColor(Color.TRANSPARENT)
                    actualViewParent.bringToFront()
                } else {
                    // remember the view, move it to the front later
                    camera.bringViewToFront = view
                    val actualViewParent = view as ViewGroup
                    actualViewParent.bringToFront()
                }
            } else {
                camera.bringViewToFront = view
                val actualViewParent = viewParent as ViewGroup
                actualViewParent.bringToFront()
            }
        }

        return boundCamera
    }
}
