// Stand-in for the callback of the nabinbhandari Permissions library (not served by the registry):
// written from ProfileEditFragment, which overrides onGranted only. Permissions.check calls
// onGranted when the permission is held or the user grants it, onDenied when the user refuses it.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /** Only logs the refusal unless overridden. */
    public void onDenied(Context context, String permission) {
        Log.w("Permissions", "denied: " + permission);
    }
}
