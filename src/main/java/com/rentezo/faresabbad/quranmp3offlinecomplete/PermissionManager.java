/*
 * Checks and requests the legacy storage read and write permissions. hasPermissions returns true
 * only if both are granted, and stops at the first one that is missing. requestPermissions asks
 * for both at once with request code 555, so the result arrives in the calling Activity's
 * onRequestPermissionsResult under that code.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    public static boolean hasPermissions(Context context) {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Context context) {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // context must be an Activity; any other Context throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, permissions, 555);
    }
}
