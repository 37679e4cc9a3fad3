// Stand-in for Google Play services Maps' MarkerOptions: the settings a marker is added to the map with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;
    boolean mFlat;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    /**
     * The point of the icon placed on the position, as fractions of its width and height; the
     * default (0.5, 1) is the middle of the bottom edge.
     */
    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }
}
