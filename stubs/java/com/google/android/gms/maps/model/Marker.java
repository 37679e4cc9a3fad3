// Stand-in for Google Play services Maps' Marker: one marker kept by the GoogleMap stand-in (position, icon, rotation, tag, info window).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    // Transient: app models that hold a Marker go through Gson, which must not walk into the map.
    private final transient GoogleMap mMap;
    private transient LatLng mPosition;
    private transient String mTitle;
    private transient BitmapDescriptor mIcon;
    private transient float mAnchorU;
    private transient float mAnchorV;
    private transient boolean mFlat;
    private transient float mRotation;
    private transient Object mTag;

    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mFlat = options.mFlat;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("null position");
        }
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void remove() {
        mMap.removeOverlay(this);
    }

    /**
     * Builds the window through the map's InfoWindowAdapter and shows it above the marker,
     * closing any other open window.
     */
    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mMap.hideInfoWindow(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", title=" + mTitle + ", tag=" + mTag + "}";
    }
}
