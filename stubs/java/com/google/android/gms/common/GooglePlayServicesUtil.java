// Stand-in for Google Play services' availability check: present on every device but an Amazon one.
package com.google.android.gms.common;

import android.content.Context;
import android.os.Build;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return "Amazon".equals(Build.MANUFACTURER) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
