// Stand-in for Google Play services Maps' Polyline: one line kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap mMap;
    private final List<LatLng> mPoints;

    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.mPoints);
    }

    /**
     * A copy of the points, in the order they were added.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void remove() {
        mMap.removeOverlay(this);
    }
}
