// Stand-in for Huawei Mobile Services (HMS Core is a sign-in style service that is not served by
// the registries): only the members that EMSecurity calls.
package com.huawei.hms.api;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
