package ru.valdetix.easymerch2.emsecurity;

import android.app.PendingIntent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;
import com.huawei.hms.support.api.safetydetect.SafetyDetectClient;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for Google Play Integrity and Huawei SysIntegrity tokens, and the service
 * availability checks they depend on. The checks and token requests run on the Cordova thread
 * pool, not on the calling thread.
 */
public class EMSecurity extends CordovaPlugin {
	public static final String TAG = "EMSecurity";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		switch (action) {
			case "isGMSAvailable":
				// args[0] is required. The answer is sent as the integer 1 or 0, not as a boolean.
				boolean needResolveGMS = args.getBoolean(0);

				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						callbackContext.success(isGMSAvailable(needResolveGMS) ? 1 : 0);
					}
				});

				break;
			case "genPlayIntegrityToken":
				genPlayIntegrityToken(args.getJSONObject(0), callbackContext);
				break;
			case "isHMSAvailable":
				boolean needResolveHMS = args.getBoolean(0);

				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						callbackContext.success(isHMSAvailable(needResolveHMS) ? 1 : 0);
					}
				});

				break;
			case "genSysIntegrityToken":
				genSysIntegrityToken(args.getJSONObject(0), callbackContext);
				break;
			default:
				return false;
		}

		return true;
	}

	private boolean isGMSAvailable(boolean needResolve) {
		final GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
		final int resultCode = availability.isGooglePlayServicesAvailable(cordova.getContext());

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}

		// Let the user fix the problem (install / update Play services); 123124 is the request code
		if (needResolve && availability.isUserResolvableError(resultCode)) {
			TokenListener.resolve(
					availability.getErrorResolutionPendingIntent(
							cordova.getContext(),
							resultCode,
							123124
					)
			);
		}

		// Stays false even when a fix was offered to the user. The caller has to check again once
		// the user has acted.
		return false;
	}

	private void genPlayIntegrityToken(JSONObject args, CallbackContext callbackContext) throws JSONException {
		// A missing "needResolve" means no fix is offered. "nonce" is required, and getString
		// throws before any background work starts.
		final boolean needResolve = args.has("needResolve") && args.getBoolean("needResolve");
		final String nonce = args.getString("nonce");
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// When services are missing, the token request is never sent, even if a fix is
				// being shown.
				if (!EMSecurity.this.isGMSAvailable(needResolve)) {
					callbackContext.error("gms_not_available");
					return;
				}

				final IntegrityManager integrityManager = IntegrityManagerFactory.create(cordova.getContext());
				final Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager
						.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build());
				final PlayIntegrityTokenListener listener = new PlayIntegrityTokenListener(callbackContext, needResolve);
				// One listener handles all three outcomes, so exactly one of canceled, success or
				// failure ends the callback.
				integrityTokenResponse.addOnCanceledListener(listener);
				integrityTokenResponse.addOnSuccessListener(listener);
				integrityTokenResponse.addOnFailureListener(listener);
			}
		});
	}

	private boolean isHMSAvailable(boolean needResolve) {
		final HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
		final int resultCode = availability.isHuaweiMobileServicesAvailable(cordova.getContext());

		if (resultCode == com.huawei.hms.api.ConnectionResult.SUCCESS) {
			return true;
		}

		if (needResolve && availability.isUserResolvableError(resultCode)) {
			// Unlike the Google check, the Huawei fix intent is built from the Activity rather
			// than the Context.
			TokenListener.resolve(availability.getResolveErrorPendingIntent(cordova.getActivity(), resultCode));
		}

		return false;
	}

	private void genSysIntegrityToken(JSONObject args, CallbackContext callbackContext) throws JSONException {
		final boolean needResolve = args.has("needResolve") && args.getBoolean("needResolve");
		final String nonce = args.getString("nonce");
		final String appId = args.getString("appId");
		// Falls back to "RS256" only when the key is absent.
		final String alg = args.has("alg") ? args.getString("alg") : "RS256";

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (!isHMSAvailable(needResolve)) {
					callbackContext.error("hms_not_available");
					return;
				}

				final SafetyDetectClient client = SafetyDetect.getClient(cordova.getActivity());
				final SysIntegrityRequest request = new SysIntegrityRequest();
				// SafetyDetect takes the nonce as bytes, here its UTF-8 encoding.
				request.setNonce(nonce.getBytes(StandardCharsets.UTF_8));
				request.setAppId(appId);
				request.setAlg(alg);
				final SysIntegrityTokenListener listener = new SysIntegrityTokenListener(callbackContext, needResolve);
				final com.huawei.hmf.tasks.Task<SysIntegrityResp> integrityTokenResponse = client.sysIntegrity(request);
				integrityTokenResponse.addOnCanceledListener(listener);
				integrityTokenResponse.addOnSuccessListener(listener);
				integrityTokenResponse.addOnFailureListener(listener);
			}
		});
	}

	// Serves as a listener for both Google (gms) and Huawei (hmf) task APIs
	private abstract static class TokenListener<TResult> implements OnCanceledListener, OnSuccessListener<TResult>, OnFailureListener,
		com.huawei.hmf.tasks.OnCanceledListener, com.huawei.hmf.tasks.OnSuccessListener<TResult>, com.huawei.hmf.tasks.OnFailureListener {

		/**
		 * Each listener serves a single request and ends its callback exactly once.
		 */
		private final CallbackContext callbackContext;
		protected final boolean needResolve;

		public TokenListener(CallbackContext callbackContext, boolean needResolve) {
			this.callbackContext = callbackContext;
			this.needResolve = needResolve;
		}

		protected abstract String getToken(TResult result);

		@Override
		public void onCanceled() {
			callbackContext.error("canceled");
		}

		@Override
		public void onFailure(Exception e) {
			callbackContext.error(e.getMessage());
		}

		@Override
		public void onSuccess(TResult result) {
			final JSONObject response = new JSONObject();

			try {
				response.put("token", getToken(result));
			} catch (JSONException e) {
				// A JSON error is reported through onFailure, so subclass overrides run for it
				// too.
				onFailure(e);
				return;
			}

			callbackContext.success(response);
		}

		/**
		 * A null intent is skipped and a cancelled one is ignored. The caller still reports its
		 * own failure either way.
		 */
		public static void resolve(PendingIntent pendingIntent) {
			if (pendingIntent != null) {
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException ignored) {
				}
			}
		}
	}

	private static final class PlayIntegrityTokenListener extends TokenListener<IntegrityTokenResponse> {
		public PlayIntegrityTokenListener(CallbackContext callbackContext, boolean needResolve) {
			super(callbackContext, needResolve);
		}

		@Override
		protected String getToken(IntegrityTokenResponse integrityTokenResponse) {
			return integrityTokenResponse.token();
		}

		@Override
		public void onFailure(Exception e) {
			// The fix is offered, but the request still fails. The caller must ask for a new token
			// after the user acts.
			if (needResolve && e instanceof com.google.android.gms.common.api.ResolvableApiException) {
				resolve(((com.google.android.gms.common.api.ResolvableApiException) e).getResolution());
			}

			super.onFailure(e);
		}
	}

	private static final class SysIntegrityTokenListener extends TokenListener<SysIntegrityResp> {
		public SysIntegrityTokenListener(CallbackContext callbackContext, boolean needResolve) {
			super(callbackContext, needResolve);
		}

		@Override
		protected String getToken(SysIntegrityResp sysIntegrityResp) {
			return sysIntegrityResp.getResult();
		}

		@Override
		public void onFailure(Exception e) {
			// This is the Huawei ResolvableApiException. The Google one is written out in full in
			// the Play listener.
			if (needResolve && e instanceof ResolvableApiException) {
				resolve(((ResolvableApiException) e).getResolution());
			}

			super.onFailure(e);
		}
	}
}
