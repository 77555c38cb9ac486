// Stand-in for Huawei Mobile Services (HMS Core is a sign-in style service that is not served by
// the registries): only the members that EMSecurity calls.
package com.huawei.hms.support.api.safetydetect;

import android.app.Activity;

public final class SafetyDetect {
    private SafetyDetect() {
    }

    public static SafetyDetectClient getClient(Activity activity) {
        return new SafetyDetectClient(activity);
    }
}
