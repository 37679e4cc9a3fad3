package com.valvivel.appInterfaces;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface OnMapMarkerAnimationListener {

    void onRoutChange(int fromided, int toid, List<LatLng> path);

    void onAnimationStop(int fromided, int toid, List<LatLng> path);

    void onAnimationFinished();
}
