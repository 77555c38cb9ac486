// Stand-in for Huawei Mobile Services (HMS Core is a sign-in style service that is not served by
// the registries): only the members that EMSecurity calls.
// HMS Core counts as available when its package is installed on the device.
package com.huawei.hms.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class HuaweiApiAvailability {
    public static final String SERVICES_PACKAGE = "com.huawei.hwid";
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** Opens the store page of HMS Core, so that the user can install it. */
    public PendingIntent getResolveErrorPendingIntent(Activity activity, int errorCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICES_PACKAGE));
        return PendingIntent.getActivity(activity, errorCode, install, PendingIntent.FLAG_IMMUTABLE);
    }
}
