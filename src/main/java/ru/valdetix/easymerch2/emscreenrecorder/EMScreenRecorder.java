package ru.valdetix.easymerch2.emscreenrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that records the screen, one recording at a time. A non-null recorder means a
 * recording is pending or running. The stored callback gets every later event until close() clears
 * both.
 */
public class EMScreenRecorder extends CordovaPlugin implements HBRecorderListener {
	public static final String TAG = "EMScreenRecorder";
	private static final int SCREEN_RECORD_REQUEST_CODE = 1;
	private HBRecorder recorder;
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		switch (action) {
			case "startRecord":
				startRecord(args.getJSONObject(0), callbackContext);
				break;
			case "stopRecord":
				stopRecord(callbackContext);
				break;
			default:
				return false;
		}

		return true;
	}

	private void startRecord(JSONObject options, CallbackContext callbackContext) throws JSONException {
		// A second start is refused while a recording is pending or running. The first caller's
		// callback stays in place.
		if (recorder != null) {
			callbackContext.error("already_started");
			return;
		}

		recorder = new HBRecorder(cordova.getContext(), this);
		// Both fields must be set before any onError call below. onError does nothing while
		// recorder is null, and it reports to this callback.
		this.callbackContext = callbackContext;
		// An option of the wrong type ends this start, so a later start is not refused.
		try {
			// A missing "recordAudio" key means no audio.
			final boolean recordAudio = options.has("recordAudio") && options.getBoolean("recordAudio");

			if (recordAudio && !cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
				onError("permission_not_granted");
				return;
			}

			recorder.isAudioEnabled(recordAudio);

			// isNull is true both for a missing key and for JSON null, so unset options keep the
			// recorder's defaults.
			if (!options.isNull("outputPath")) {
				recorder.setOutputPath(options.getString("outputPath"));
			}

			if (!options.isNull("fileName")) {
				recorder.setFileName(options.getString("fileName"));
			}

			if (!options.isNull("audioBitrate")) {
				recorder.setAudioBitrate(options.getInt("audioBitrate"));
			}

			if (!options.isNull("audioSamplingRate")) {
				recorder.setAudioSamplingRate(options.getInt("audioSamplingRate"));
			}

			if (!options.isNull("isHD")) {
				recorder.recordHDVideo(options.getBoolean("isHD"));
			}

			if (!options.isNull("maxFileSize")) {
				recorder.setMaxFileSize(options.getLong("maxFileSize"));
			}

			if (!options.isNull("maxDuration")) {
				recorder.setMaxDuration(options.getInt("maxDuration"));
			}

			if (!options.isNull("encoder")) {
				recorder.setVideoEncoder(options.getString("encoder"));
			}
		} catch (JSONException e) {
			close();
			throw e;
		}

		MediaProjectionManager projectionManager =
				(MediaProjectionManager) cordova.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = projectionManager.createScreenCaptureIntent();

		// Recording starts in onActivityResult once the user grants screen capture
		cordova.startActivityForResult(this, captureIntent, SCREEN_RECORD_REQUEST_CODE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				recorder.startScreenRecording(data, resultCode);
			} else {
				onError("cancelled");
			}
		}
	}

	private void stopRecord(CallbackContext callbackContext) {
		if (recorder == null) {
			callbackContext.error("not_started");
			return;
		}

		// Only confirms the stop request. The file path arrives later as the "complete" result on
		// the callback from startRecord.
		recorder.stopScreenRecording();
		callbackContext.success();
	}

	@Override
	public void HBRecorderOnStart() {
		try {
			final JSONObject response = new JSONObject();
			response.put("type", "start");
			PluginResult result = new PluginResult(PluginResult.Status.OK, response);
			// Kept open so the later "complete" or error result can go to the same callback.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} catch (JSONException e) {
			onError(e.getMessage());
		}
	}

	@Override
	public void HBRecorderOnComplete() {
		// A completion that arrives after close(), as it does after an error, has no one to tell.
		if (recorder == null) {
			return;
		}

		try {
			final JSONObject response = new JSONObject();
			response.put("type", "complete");
			// Read before close(), which sets recorder to null.
			response.put("filePath", recorder.getFilePath());
			callbackContext.success(response);
			close();
		} catch (JSONException e) {
			onError(e.getMessage());
		}
	}

	@Override
	public void HBRecorderOnError(int errorCode, String reason) {
		onError(reason);
	}

	@Override
	public void HBRecorderOnPause() {

	}

	@Override
	public void HBRecorderOnResume() {

	}

	/**
	 * Does nothing after close(), so an error reported once is not sent again to a consumed or
	 * null callback.
	 */
	private void onError(String error) {
		if (recorder == null) {
			return;
		}

		callbackContext.error(error);
		close();
	}

	private void close() {
		if (recorder != null) {
			// Stops a capture that is still running, so an error does not leave it recording.
			if (recorder.isBusyRecording()) {
				recorder.stopScreenRecording();
			}

			recorder = null;
		}

		callbackContext = null;
	}
}
