/*
 * Checks five fixed permissions, requests only those not yet granted, and tags the request with
 * code 1001. The activity must forward its onRequestPermissionsResult here together with the same
 * callback. That call reports granted only when every result in the answer was granted.
 */
package com.ci.connectdialer.core.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the dialer needs: microphone, contacts, phone state and
 * storage.
 */
public class PermissionHelper {

    /**
     * onRequestPermissionsResult ignores answers carrying any other request code.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    private static final String[] permissions = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the permissions not yet granted; when all are granted already, onGranted is called
     * at once.
     */
    public void requestPermissions(PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, the callback runs synchronously and no dialog
        // appears. Otherwise the answer arrives later through the activity.
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]),
                REQUEST_PERMISSIONS);
    }

    public void onRequestPermissionsResult(PermissionCallback callback, int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        // An empty result array, which Android gives for an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0;
        // A single refused permission is enough to call onDenied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
