/*
 * Declares three callbacks for animating a marker along a LatLng path. The first reports a step
 * between two indices of the path, the second a stop at such a pair of indices, and the third the
 * end of the animation.
 */
package com.valvivel.appInterfaces;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface OnMapMarkerAnimationListener {

    void onRouteChange(int currentIndex, int nextIndex, List<LatLng> path);

    void onAnimationStop(int currentIndex, int nextIndex, List<LatLng> path);

    void onAnimationFinished();
}
