package com.selvilia.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    // MainActivity.onRequestPermissionsResult answers the kept geolocation callback for this code.
    public static final int LOCATION_REQUEST = 13;

    // Allows the page's location prompt at once where the app holds the permission, else asks for it.
    public static void requestGeolocationPermission(Activity activity, String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows without retaining, so WebView asks again on the next prompt from this origin.
            callback.invoke(origin, true, false);
        } else {
            // The callback is not answered here. Fine and coarse location are asked together.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }
    }

    // Asks, in one request, for those of the permissions that the app does not hold yet.
    public static void requestPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing is asked where every permission is held or the array is empty.
        if (!missing.isEmpty()) {
            // Shares the geolocation request code, so its answer arrives under 13 as well.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), LOCATION_REQUEST);
        }
    }
}
