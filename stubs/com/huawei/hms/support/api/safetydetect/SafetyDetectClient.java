// Stand-in for Huawei Mobile Services (HMS Core is a sign-in style service that is not served by
// the registries): only the members that EMSecurity calls.
// sysIntegrity needs HMS Core 4.0.0.300 or later, else it fails with a resolvable error that opens
// the store to update it. It answers with an unsigned JWS built from the request: a header naming
// alg and a payload with the nonce (base64), the appId and the package; the signature part is empty.
package com.huawei.hms.support.api.safetydetect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SafetyDetectClient {
    private static final int URL_SAFE_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final long MIN_SERVICES_VERSION = 40000300L;
    private final Activity activity;

    SafetyDetectClient(Activity activity) {
        this.activity = activity;
    }

    public Task<SysIntegrityResp> sysIntegrity(SysIntegrityRequest request) {
        if (servicesVersion() < MIN_SERVICES_VERSION) {
            return Task.forException(new ResolvableApiException("HMS Core must be installed or updated",
                    HuaweiApiAvailability.getInstance().getResolveErrorPendingIntent(activity, ConnectionResult.SERVICE_MISSING)));
        }
        if (request.getNonce() == null || request.getNonce().length == 0
                || request.getAppId() == null || request.getAppId().isEmpty()) {
            return Task.forException(new IllegalArgumentException("nonce and appId are required"));
        }
        try {
            JSONObject header = new JSONObject().put("alg", request.getAlg());
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(request.getNonce(), Base64.NO_WRAP))
                    .put("appId", request.getAppId())
                    .put("apkPackageName", activity.getPackageName())
                    .put("timestampMs", System.currentTimeMillis());
            return Task.forResult(new SysIntegrityResp(encode(header) + "." + encode(payload) + "."));
        } catch (JSONException e) {
            return Task.forException(e);
        }
    }

    private long servicesVersion() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(HuaweiApiAvailability.SERVICES_PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(StandardCharsets.UTF_8), URL_SAFE_FLAGS);
    }
}
