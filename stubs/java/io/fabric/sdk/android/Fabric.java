// Stand-in for the Fabric SDK (not served by the registry): written from this app's one call,
// Fabric.with(context, new Crashlytics()); it logs the kits it is asked to start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "with " + context.getPackageName() + ": " + kit.getClass().getName());
        }
    }
}
