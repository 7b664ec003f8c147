/*
 * Registers one Android LocationListener with each of the GPS and network providers that exist on
 * the device, and forwards every update to the caller's LocationEventListener. startListening and
 * stopListening are paired through the listener field, which is non-null while the listener is
 * registered.
 */
package com.belbeza.lucid.mobile.app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Listens to the GPS and network providers while the fine location permission is granted.
 */
public class LocationHelper {

    /**
     * Both providers get the same listener, so the order here only sets the order of registration.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;

    private final LocationManager mLocationManager;

    /**
     * Null when nothing is registered, and isListening reads it.
     */
    private LocationListener mListener;

    public LocationHelper(Context context) {
        mContext = context;
        // getSystemService may return null, and startListening checks for that before anything
        // else.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isListening() {
        return mListener != null;
    }

    /**
     * Does nothing without the permission or when neither provider exists.
     */
    @SuppressWarnings("MissingPermission")
    public void startListening(final LocationEventListener listener) {
        if (mLocationManager == null || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only onLocationChanged is passed on; status changes and enable changes are ignored.
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) { listener.onLocationUpdated(location); }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : PROVIDERS) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                // A minimum time and distance of zero ask for every update the provider delivers.
                mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                // The field is set only when at least one provider was registered, so otherwise
                // isListening stays false and stopListening does nothing.
                mListener = locationListener;
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    public void stopListening() {
        // removeUpdates takes this listener off every provider at once. Clearing the field makes a
        // second call do nothing.
        if (mListener != null) {
            mLocationManager.removeUpdates(mListener);
            mListener = null;
        }
    }
}
