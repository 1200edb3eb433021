// Stand-in for the Crashlytics crash reporting library (not served by the registry): written from
// this app's calls (new Crashlytics() handed to Fabric.with, Crashlytics.logException); it logs
// what it is given instead of sending it anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException: " + throwable, throwable);
    }
}
