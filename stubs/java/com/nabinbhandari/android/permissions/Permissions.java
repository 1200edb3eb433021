// Stand-in for the nabinbhandari Permissions library (not served by the registry): written from
// ProfileEditFragment's one call, Permissions.check(activity, permission, null, handler). When the
// permission is held the handler's onGranted runs at once; otherwise PermissionsActivity asks the
// user for it and answers the handler with the user's choice.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {

    /** rationale is the text to explain the request with; the app passes none, so none is shown. */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        PermissionsActivity.handler = handler;
        context.startActivity(new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSION, permission));
    }
}
