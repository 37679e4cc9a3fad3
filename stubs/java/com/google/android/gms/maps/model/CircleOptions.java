// Stand-in for Google Play services Maps' CircleOptions: centre, radius and colours a circle is added to the map with.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    int mStrokeColor = 0xff000000;
    int mFillColor = 0x00000000;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /**
     * Radius in metres.
     */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
