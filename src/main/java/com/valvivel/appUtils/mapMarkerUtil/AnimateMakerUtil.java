/*
 * Moves a flat marker along a route of points on a Google Map one segment at a time, turning it to
 * face each segment's heading while the camera follows. startAnimation places the marker at
 * currentIndex and starts a Handler loop that every 16 ms interpolates linearly between the
 * current and next point over 5000 ms. At each segment end it advances both indices, recolors the
 * pin from the engine status list and reports the change to the listener, until the last point
 * ends the run. The playing and stop flags are static, while the indices, marker and listener
 * belong to the instance returned by getInstance. setEngineStatusList must be called before
 * startAnimation.
 */
package com.valvivel.appUtils.mapMarkerUtil;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.valvivel.R;
import com.valvivel.appInterfaces.OnMapMarkerAnimationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is utility class for animation on map marker
 */

public class AnimateMakerUtil {
    /**
     * Created lazily on first getInstance call; the check is not synchronized, so calls are
     * expected on one thread.
     */
    private static AnimateMakerUtil instance = null;
    /**
     * Indexed in step with the route points: true shows the green pin, false the red one.
     */
    private ArrayList<Boolean> engineStatusList;
    private Marker marker;
    static LatLng beginLatLng;
    static LatLng endLatLng;
    /**
     * currentIndex and nextIndex mark the segment being animated; startAnimation places the marker
     * at currentIndex, and animateMarker moves toward nextIndex.
     */
    private int currentIndex = 0;
    private int nextIndex = 1;
    /**
     * Frame delay in milliseconds, about 60 frames per second.
     */
    private static int delayTime = 16;
    /**
     * Time in milliseconds to cross one segment, whatever its length.
     */
    private long duration = 5000;
    /**
     * isStop is read by the running loop on each frame; isPlaying blocks a second startAnimation
     * while a run is active.
     */
    private static boolean isStop = false;
    private static boolean isPlaying = false;
    /**
     * Public and static, so the zoom set here applies to every camera move made by the loop.
     */
    public static float cameraZoom = 14;
    private OnMapMarkerAnimationListener mOnMapMarkerAnimationListener;

    public void setEngineStatusList(ArrayList<Boolean> engineStatusList) {
        this.engineStatusList = engineStatusList;
    }

    public static AnimateMakerUtil getInstance() {
        if (instance == null) {
            instance = new AnimateMakerUtil();
        }
        return instance;
    }

    public void setOnMapMarkerAnimationListener(OnMapMarkerAnimationListener listener){
        this.mOnMapMarkerAnimationListener = listener;
    }

    public void setCurrentIndex(int index){
        this.currentIndex = index;
    }
    public void setNextIndex(int index){
        this.nextIndex = index;
    }
    /**
     * Ignored while an animation is already playing, and for a route of fewer than two points,
     * which has no segment to move along. The engine status list must have an entry for every
     * index used from directionPoint.
     */
    public void startAnimation(final GoogleMap myMap, final List<LatLng> directionPoint, Bitmap bitmap) {
        if (!isPlaying && directionPoint.size() > 1) {
            isPlaying = true;
            // Removes a marker left from an earlier run, including one left on the map by
            // stopAnimation.
            if (marker != null) {
                marker.remove();
            }
            marker = myMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .position(directionPoint.get(currentIndex))
                    .flat(true));
            setMarkerIcon(marker, engineStatusList.get(currentIndex));
            setCameraToCenter(myMap, directionPoint.get(currentIndex).latitude,
                    directionPoint.get(currentIndex).longitude);
            isStop = false;
            animateMarker(myMap, directionPoint);
        }
    }
    private void animateMarker(final GoogleMap myMap, final List<LatLng> directionPoint) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, and all frames run on that thread.
        final Handler handler = new Handler();
        // Each segment gets its own start time, so elapsed time restarts at zero for every
        // segment.
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop) {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    beginLatLng = directionPoint.get(currentIndex);
                    endLatLng = directionPoint.get(nextIndex);
                    // With the linear interpolator t is just elapsed over duration; for example
                    // 2500 ms gives 0.5, placing the marker halfway between the two points.
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;
                    double lng = t * endLatLng.longitude + (1 - t) * beginLatLng.longitude;
                    LatLng intermediatePosition = new LatLng(lat, lng);
                    // Heading in degrees clockwise from north, used both to rotate the marker and
                    // as camera bearing.
                    Double heading = SphericalUtil.computeHeading(beginLatLng, endLatLng);
                    marker.setPosition(intermediatePosition);
                    marker.setRotation(heading.floatValue());

                    CameraPosition cameraPosition =
                            new CameraPosition.Builder()
                                    .target(endLatLng)
                                    .bearing(heading.floatValue())
                                    .zoom(cameraZoom)
                                    .build();
                    // Camera aims at the segment's end point and moves there over 5 ms on every
                    // frame.
                    myMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition), 5, null);
                    if (t < 1.0) { // Post again 16ms later.
                        handler.postDelayed(this, delayTime);
                    } else {
                        // Advances only while another point follows nextIndex; with 4 points the
                        // segments run 0 to 1, 1 to 2 and 2 to 3, then nextIndex + 1 equals 4 and
                        // the run finishes.
                        if (currentIndex < directionPoint.size() && (nextIndex + 1) < directionPoint.size()) {
                            currentIndex = currentIndex + 1;
                            nextIndex = nextIndex + 1;
                            setCameraToCenter(myMap, directionPoint.get(currentIndex).latitude,
                                    directionPoint.get(currentIndex).longitude);
                            setBoundaries(myMap, directionPoint.get(currentIndex),
                                    directionPoint.get(nextIndex));
                            setMarkerIcon(marker, engineStatusList.get(currentIndex));
                            // Starts a fresh loop with a new start time for the next segment; the
                            // current runnable is not reposted, so only one loop stays active.
                            animateMarker(myMap, directionPoint);
                            if (mOnMapMarkerAnimationListener != null){
                                mOnMapMarkerAnimationListener.onRouteChange(currentIndex, nextIndex, directionPoint);
                            }

                        } else {
                            // Indices reset so the next startAnimation begins at the first point.
                            currentIndex = 0;
                            nextIndex = 1;
                            isPlaying = false;
                            marker.remove();
                            handler.removeCallbacks(this);
                            if (mOnMapMarkerAnimationListener != null){
                                mOnMapMarkerAnimationListener.onAnimationFinished();
                            }

                        }
                    }
                } else {
                    // The indices are not reset here, so the listener receives the segment in
                    // progress and a later startAnimation resumes from currentIndex, restarting
                    // that segment at its first point.
                    if (mOnMapMarkerAnimationListener != null){
                        mOnMapMarkerAnimationListener.onAnimationStop(currentIndex, nextIndex, directionPoint);
                    }
                    handler.removeCallbacks(this);
                }
            }
        });
    }

    /**
     * Recenters the camera on the point at cameraZoom over 100 ms.
     */
    private void setCameraToCenter(GoogleMap map, Double latitude, Double longitude) {
        Point mapPoint = map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(mapPoint), cameraZoom), 100, null);
    }

    private void setBoundaries(GoogleMap map, LatLng latLng1, LatLng latLng2) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLng1);
        builder.include(latLng2);
        LatLngBounds bounds = builder.build();
        // 150 px of padding keeps both segment ends away from the map edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
        map.animateCamera(cu);
    }

    private void setMarkerIcon(Marker marker, boolean status) {
        int pinRes;
        if (status) {
            pinRes = R.drawable.marker_green;
        } else {
            pinRes = R.drawable.marker_red;
        }
        marker.setIcon(BitmapDescriptorFactory.fromResource(pinRes));
    }

    /**
     * Takes effect on the loop's next frame, which then reports onAnimationStop; isPlaying is
     * cleared at once so startAnimation can be called again, and the marker stays on the map until
     * the next start removes it.
     */
    public void stopAnimation(){
        isStop = true;
        isPlaying = false;
    }
}
