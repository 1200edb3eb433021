// Part of the stand-in for the nabinbhandari Permissions library (not served by the registry): a
// translucent activity, with no view, that Permissions.check starts to ask for a permission the app
// does not hold. It asks once, then hands the user's answer to the waiting PermissionHandler and
// closes.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    static final String EXTRA_PERMISSION = "permission";
    private static final int REQUEST_CODE = 1;

    /** The handler of the request this activity is answering; set by Permissions.check. */
    static PermissionHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the request is already on screen.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{getIntent().getStringExtra(EXTRA_PERMISSION)}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHandler waiting = handler;
        handler = null;
        finish();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            waiting.onGranted();
        } else {
            waiting.onDenied(this, getIntent().getStringExtra(EXTRA_PERMISSION));
        }
    }
}
