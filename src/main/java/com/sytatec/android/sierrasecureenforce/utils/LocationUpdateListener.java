/*
 * Callback through which a location source delivers each new Location.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.location.Location;

public interface LocationUpdateListener {
    void gotLocation(Location location);
}
