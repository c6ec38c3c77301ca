/*
 * Tells whether the device is ready for location-based notifications: notifications allowed,
 * location services on, and fine location permission granted.
 */
package com.pritalia.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Device features that geolocated push needs.
 */
public class FeatureNeedHelper {

    public static boolean checkNotification(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean checkLocationEnabled(Context context) {
        // LocationManagerCompat also gives an answer on API levels that lack
        // LocationManager.isLocationEnabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Notifications allowed, location switched on and fine location granted.
     */
    public static boolean checkGeolocationPushNeeds(Context context) {
        // Because the checks short-circuit, the permission is checked only when notifications and
        // location are both on; the first false stops the chain.
        return checkNotification(context) && checkLocationEnabled(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
