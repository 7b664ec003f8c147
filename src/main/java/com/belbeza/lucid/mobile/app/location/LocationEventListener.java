/*
 * Declares the single callback through which LocationHelper passes on every location update it
 * receives.
 */
package com.belbeza.lucid.mobile.app.location;

import android.location.Location;

/**
 * Receives each fix that LocationHelper gets from a provider.
 */
public interface LocationEventListener {

    void onLocationUpdated(Location location);
}
