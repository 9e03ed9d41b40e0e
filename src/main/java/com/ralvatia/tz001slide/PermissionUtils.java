/*
 * Checks Android runtime permissions for an Activity and asks for any that are missing. A false
 * return means a system request has just been launched, not that the user refused. The answer
 * arrives later in the activity's permission result callback under code 1101 for storage or 1103
 * for location, so callers should check again there.
 */
package com.ralvatia.tz001slide;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static boolean checkStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1101);
            return false;
        }

        return true;
    }

    /**
     * Checks fine location, then coarse location, then Wi-Fi state, and stops at the first one
     * missing. Whichever is missing, it requests the whole location set, so a single dialog round
     * covers all three.
     */
    public static boolean checkLocationPermissions(Activity activity) {
        if(!hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, getLocationPermissions(), 1103);
            return false;
        } else if(!hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, getLocationPermissions(), 1103);
            return false;
        } else if(!hasPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
            ActivityCompat.requestPermissions(activity, getLocationPermissions(), 1103);
            return false;
        }

        return true;
    }

    /**
     * Builds a new array on each call, listing seven permissions that are all requested together
     * under code 1103.
     */
    private static String[] getLocationPermissions() {
        String permissions[] = {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.INSTALL_LOCATION_PROVIDER,
                Manifest.permission.CONTROL_LOCATION_UPDATES
        };

        return permissions;
    }

    public static boolean hasPermission(Activity activity, String perm) {
        return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }
}
