/*
 * Receives each accepted best location and a prompt when registration resumes tracking.
 */
package com.jalvedex.core;

import android.location.Location;

public interface LocationCallback {
    public void onBestLocation(Location location);
    public void resumeMyLocation();
}
