/*
 * Checks one runtime permission and, if it is denied, starts the system request with request code
 * PERMISSION_ACCEPT.
 */
package com.brilaro.twicall.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static final int PERMISSION_ACCEPT = 0;

    public static boolean checkAndRequestPermission(Activity activity, String permission) {

        boolean isPermit = true;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
            isPermit = false;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_ACCEPT);
        }
        // False means a request was started and the answer arrives later in the activity's
        // onRequestPermissionsResult with code 0. True means the permission is already granted.
        return isPermit;
    }
}
