// Stand-in for the Cast Companion Library's utils.Utils (CCL 2.x, not served by any registry):
// the Play services check, handed on to the served play-services-basement.
package com.google.android.libraries.cast.companionlibrary.utils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class Utils {

    private Utils() {
    }

    /** True only when Google Play services is installed, enabled and recent enough. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
