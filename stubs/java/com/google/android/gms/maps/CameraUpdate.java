// Stand-in for Google Play services Maps' CameraUpdate: a camera move made by CameraUpdateFactory, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this update, for a map view of the given pixel size.
     */
    abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density);
}
