// Stand-in for the Play services app (not rebuilt): no licence text of its own to give.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Stand-in for Google Play services: the map's licence text comes with the real Play services app.";
    }
}
