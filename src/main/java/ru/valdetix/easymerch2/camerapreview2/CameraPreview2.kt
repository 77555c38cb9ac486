/*
 * A Cordova plugin that takes action names from JavaScript, sends them to one Camera2 instance
 * kept in mCamera, and answers through each call's CallbackContext. Most actions run on Cordova's
 * thread pool through runAsync, which turns any exception into an error callback. Other camera
 * actions need startCamera to have set mCamera first, and fail with camera_not_opened otherwise.
 * getSupportedPictureSizes falls back to a fresh camera, and canDisableShutterSound answers at
 * once on the calling thread. stopCamera clears mCamera straight away, so a new start can begin
 * while the old camera is still closing.
 */
package ru.valdetix.easymerch2.camerapreview2

import android.util.Log
import androidx.camera.core.CameraInfo
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class CameraPreview2 : CordovaPlugin() {
    @Volatile private var mCamera: Camera2? = null

    /**
     * Every known action returns true at once and answers later through callbackContext. An
     * unknown name falls through and returns false, meaning the action was not handled.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "startCamera" -> {
                // This runs on the calling thread, outside runAsync, so a missing or non-object
                // first argument throws a JSONException here instead of reaching
                // callbackContext.error.
                val opts = args.getJSONObject(0)
                startCamera(
                    callbackContext,
                    opts
                )
                return true
            }
            "stopCamera" -> {
                stopCamera(callbackContext)
                return true
            }
            "takePicture" -> {
                takePicture(callbackContext, getOpts(args))
                return true
            }
            "takeSnapshot" -> {
                takeSnapshot(callbackContext, getOpts(args));
                return true
            }
            "getSupportedFlashModes" -> {
                runAsync(callbackContext) {
                    // getCamera has already sent camera_not_opened when it returns null, so the
                    // block leaves without sending a second callback.
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val opts = getOpts(args);
                    val modes = camera.getSupportedFlashModes(opts);
                    callbackContext.success(JSONArray(modes))
                }
                return true;
            }
            "setFlashMode" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    // Arguments are parsed inside the worker, so a bad value becomes an error
                    // callback through runAsync's catch.
                    val flashMode = args.getString(0);
                    camera.setFlashMode(flashMode)
                    callbackContext.success()
                }
                return true;
            }
            "getFlashMode" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    callbackContext.success(camera.flashMode);
                }
                return true;
            }
            "getZoom" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    // The zoom goes back as text, so a zoom of 2.0 reaches JavaScript as "2.0".
                    callbackContext.success(camera.zoom.toString())
                }
                return true;
            }
            "setZoom" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    // A value such as "abc" throws NumberFormatException here, which runAsync
                    // reports as an error callback carrying the exception message.
                    val zoom = args.getString(0).toFloat();
                    camera.setZoom(zoom);
                    callbackContext.success()
                }
                return true;
            }
            "getLinearZoom" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    callbackContext.success(camera.linearZoom.toString())
                }
                return true;
            }
            "setLinearZoom" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val linearZoom = args.getString(0).toFloat();
                    camera.setLinearZoom(linearZoom);
                    callbackContext.success()
                }
                return true;
            }
            "getPreviewRect" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    // The rect's left and top become x and y, and width() and height() are its
                    // right minus left and bottom minus top.
                    val rect = camera.getPreviewRect();
                    val json = JSONObject()
                        .put("x", rect.left)
                        .put("y", rect.top)
                        .put("width", rect.width())
                        .put("height", rect.height());
                    callbackContext.success(json)
                }
                return true;
            }
            "setPreviewRect" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val opts = args.getJSONObject(0)
                    camera.setPreviewRect(opts)
                    callbackContext.success()
                }
                return true
            }
            "canDisableShutterSound" -> {
                // Sends 0 when the device must play the shutter sound and 1 when the sound can be
                // turned off. No camera needs to be open.
                callbackContext.success(if (CameraInfo.mustPlayShutterSound()) 0 else 1)
                return true
            }
            "getSupportedPictureSizes" -> {
                // Unlike the other queries, this one does not need an open camera (see the camera
                // property).
                getSupportedPictureSizes(callbackContext, getOpts(args));
                return true;
            }
            "setFocus" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val opts = args.getJSONObject(0)
                    camera.setFocus(opts)
                    callbackContext.success()
                }
                return true;
            }
            "makePanoramicPhoto" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    callbackContext.success(camera.makePanoramicPhoto())
                }
                return true;
            }
            "setCaptureOptions" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val opts = args.getJSONObject(0)
                    camera.setImageCapture(opts)
                    callbackContext.success()
                }
                return true;
            }
            "setExposureCompensation" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val value = args.getInt(0)
                    camera.setExposureCompensation(value)
                    callbackContext.success()
                }
                return true;
            }
            "getExposureCompensation" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    callbackContext.success(camera.exposureCompensation)
                }
                return true;
            }
            "getExposureCompensationRange" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    // The range's lower and upper bounds are sent as "min" and "max". For example,
                    // a range of -12 to 12 becomes {"min":-12,"max":12}.
                    val range = camera.getExposureCompensationRange(getOpts(args))
                    callbackContext.success(
                        JSONObject()
                            .put("min", range.lower)
                            .put("max", range.upper)
                    )
                }
                return true;
            }
            "getZoomRange" -> {
                runAsync(callbackContext) {
                    val camera = getCamera(callbackContext) ?: return@runAsync
                    val range = camera.getZoomRange(getOpts(args))
                    callbackContext.success(
                        JSONObject()
                            .put("min", range.lower)
                            .put("max", range.upper)
                    )
                }
                return true;
            }
        }
        return false
    }

    /**
     * org.json's isNull is true both for a JSON null and for an index past the end, so an empty
     * args array gives null. A non-object value at index 0 still throws.
     */
    private fun getOpts(args: JSONArray): JSONObject? {
        if (!args.isNull(0)) {
            return args.getJSONObject(0);
        }
        return null;
    }

    /**
     * runBlocking lets block call suspend functions while it holds the pool thread until block
     * finishes. On failure with a callback, the error is logged, errorBlock runs, and only then is
     * error(message) sent, so cleanup is done before JavaScript sees the failure. Without a
     * callback, the exception is rethrown on the pool thread.
     */
    private fun runAsync(callbackContext: CallbackContext?, errorBlock: suspend () -> Unit = {}, block: suspend () -> Unit) {
        cordova.threadPool.execute {
            runBlocking {
                try {
                    block();
                } catch (ex: Exception) {
                    if (callbackContext == null) {
                        throw ex;
                    } else {
                        Log.e(TAG, ex.message ?: "")
                        ex.printStackTrace();
                        errorBlock();
                        callbackContext.error(ex.message);
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new Camera2 bound to the current context, activity, thread pool and web
     * view.
     */
    private fun createCamera() = Camera2(cordova.context, cordova.activity, cordova.threadPool, webView)

    private fun startCamera(callbackContext: CallbackContext, options: JSONObject) {
        // A second start, even one made while the first is still opening, is refused here, because
        // mCamera is set before the open runs.
        if (mCamera != null) {
            callbackContext.error("camera_started");
            return;
        }
        val camera = createCamera()
        // Storing the camera before the asynchronous open lets the check above reject overlapping
        // starts.
        mCamera = camera;

        // On a failed open, this closes this start's camera and clears mCamera, unless a newer
        // start has replaced it, so startCamera can be called again. A failing close is only
        // logged, so mCamera is still cleared.
        runAsync(callbackContext, errorBlock = {
            try {
                camera.close();
            } catch (ex: Exception) {
                Log.e(TAG, ex.message ?: "")
                ex.printStackTrace();
            }

            if (mCamera === camera) mCamera = null;
        }) {
            // openPreview may suspend. Any exception from it sends control to the errorBlock
            // above.
            camera
                .openPreview(
                    options,
                    webView.view
                )

            // Success is sent only after openPreview returns without throwing.
            callbackContext.success();
        }
    }

    // Falls back to a fresh, unstored camera when none is open
    private val camera: Camera2
        get() = mCamera ?: this.createCamera();

    /**
     * Reads mCamera once into a local, so the value checked is the same value returned even if
     * another thread clears the field.
     */
    private fun getCamera(callbackContext: CallbackContext): Camera2? {
        val camera = mCamera
        if (camera == null) {
            callbackContext.error("camera_not_opened");
            return null;
        }
        return camera;
    }

    private fun stopCamera(callbackContext: CallbackContext) {
        val camera = getCamera(callbackContext) ?: return;
        // mCamera is cleared on the calling thread before the close runs, so startCamera may
        // create a new camera while this one is still closing.
        mCamera = null

        runAsync(callbackContext) {
            // If close throws, runAsync reports the error, but mCamera stays null.
            camera.close()
            callbackContext.success()
        }

    }

    private fun takePicture(callbackContext: CallbackContext, options: JSONObject?) {
        // The camera is captured here, so a later stopCamera does not change which instance this
        // worker uses.
        val camera = getCamera(callbackContext) ?: return;
        runAsync(callbackContext) {
            val res = camera.takePicture(options);
            callbackContext.success(res)
        }
    }

    private fun takeSnapshot(callbackContext: CallbackContext, options: JSONObject?) {
        // The same capture as in takePicture. The snapshot result from takeSnapshot is passed
        // straight to success.
        val camera = getCamera(callbackContext) ?: return;
        runAsync(callbackContext) {
            val res = camera.takeSnapshot(options);
            callbackContext.success(res)
        }
    }

    private fun getSupportedPictureSizes(
        callbackContext: CallbackContext,
        options: JSONObject?
    ) {
        // With no started camera, this builds a Camera2 that is not stored in mCamera. The camera
        // is read on the calling thread before the worker starts.
        val camera = this.camera;

        runAsync(callbackContext) {
            val sizes = camera
                .getSupportedPictureSizes(options)
                .map {
                    // Each size becomes an object. For example, 1920 by 1080 becomes
                    // {"width":1920,"height":1080}.
                    JSONObject()
                        .put("width", it.width)
                        .put("height", it.height)
                }
            callbackContext.success(JSONArray(sizes))
        }
    }

    companion object {
        /**
         * The log tag used by runAsync and the error block in startCamera.
         */
        const val TAG = "CameraPreview2"
    }
}
