// Stand-in for Google Play services Maps' OnMapReadyCallback: receives the GoogleMap once SupportMapFragment has made it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
