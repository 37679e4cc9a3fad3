// Stand-in for Google Play services Maps' Circle: one circle kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap mMap;
    private final LatLng mCenter;
    private final double mRadius;

    /**
     * The options' colours are dropped here, unlike the library Circle, which keeps them.
     */
    public Circle(GoogleMap map, CircleOptions options) {
        if (options.mCenter == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        mMap = map;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mMap.removeOverlay(this);
    }
}
