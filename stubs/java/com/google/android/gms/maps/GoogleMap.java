// Stand-in for Google Play services Maps' GoogleMap: keeps markers, lines, circles, camera and listeners in memory over a plain view (no tiles, no rendering of the shapes).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /**
     * How far from a marker's point, in dp, a tap still hits it.
     */
    private static final float MARKER_HIT_DP = 32f;
    /**
     * Room left for the marker's pin between its point and the bottom of its info window.
     */
    private static final float PIN_HEIGHT_DP = 40f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        /**
         * Return true to consume the click; false lets the map open the info window and centre on
         * the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        /**
         * The whole window, or null to use the default frame around getInfoContents.
         */
        View getInfoWindow(Marker marker);

        /**
         * The window's contents, or null for the default contents (the marker's title).
         */
        View getInfoContents(Marker marker);
    }

    private final FrameLayout mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f);
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private CancelableCallback mAnimationCallback;
    private Runnable mAnimationFinish;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    /**
     * Made by SupportMapFragment over its view. A tap on a marker clicks it, a tap elsewhere
     * closes the info window, and a long press is a long click on the map at that point.
     */
    GoogleMap(FrameLayout view) {
        mView = view;
        setMapType(MAP_TYPE_NORMAL);
        // Only taps and long presses are handled: drags and pinches don't move the camera, unlike
        // Google Maps.
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnMapLongClickListener != null) {
                    Point point = new Point((int) e.getX(), (int) e.getY());
                    mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(point));
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        mCircles.add(circle);
        return circle;
    }

    /**
     * Removes every marker, line and circle.
     */
    public void clear() {
        removeInfoWindow();
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    /**
     * The markers on the map, in the order they were added (stand-in only: lets a run see what
     * the map holds).
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /**
     * The lines on the map (stand-in only).
     */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /**
     * The circles on the map (stand-in only).
     */
    public List<Circle> getCircles() {
        return new ArrayList<>(mCircles);
    }

    /**
     * The plain view shows the type by its colour: light for the normal map, dark for satellite.
     */
    public void setMapType(int mapType) {
        mMapType = mapType;
        mView.setBackgroundColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(0x3b, 0x4a, 0x3c) : Color.rgb(0xf2, 0xef, 0xe9));
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(mCamera, getWidth(), getHeight(), getDensity());
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * The camera takes its new place at once; the callback's onFinish runs on the main thread
     * after durationMs (on the next pass of the main looper for the default), unless a newer
     * camera move comes first, which calls its onCancel instead.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        // The camera is at the target at once, while Google Maps' getCameraPosition still shows
        // the start until the animation moves it.
        moveTo(update.apply(mCamera, getWidth(), getHeight(), getDensity()));
        if (callback != null) {
            mAnimationCallback = callback;
            mAnimationFinish = new Runnable() {
                @Override
                public void run() {
                    mAnimationCallback = null;
                    mAnimationFinish = null;
                    callback.onFinish();
                }
            };
            // A duration of zero or less finishes on the next pass, while Google Maps throws
            // IllegalArgumentException for a duration that isn't positive.
            mHandler.postDelayed(mAnimationFinish, Math.max(0, durationMs));
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * The map is ready as soon as SupportMapFragment hands it out, so the callback runs on the
     * next pass of the main looper.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow.
     */
    public void showInfoWindow(Marker marker) {
        if (!mMarkers.contains(marker)) {
            return;
        }
        removeInfoWindow();
        Context context = mView.getContext();
        View window = null;
        View contents = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                contents = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        // The default contents hold only the title, while Google Maps adds the snippet under it.
        if (window == null && contents == null && marker.getTitle() != null) {
            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setText(marker.getTitle());
            contents = title;
        }
        if (window == null && contents != null) {
            // The default frame: white with a thin margin around the contents.
            FrameLayout frame = new FrameLayout(context);
            int margin = (int) (8 * getDensity());
            frame.setPadding(margin, margin, margin, margin);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        if (window == null) {
            return;
        }
        mInfoWindowMarker = marker;
        mInfoWindowView = window;
        // This is a live view, so its children take touches, while Google Maps draws the window as
        // an image that takes none.
        mView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /**
     * Called by Marker.hideInfoWindow.
     */
    public void hideInfoWindow(Marker marker) {
        if (marker == mInfoWindowMarker) {
            removeInfoWindow();
        }
    }

    /**
     * Called by the remove() of a Marker, Polyline or Circle.
     */
    public void removeOverlay(Object overlay) {
        if (overlay == mInfoWindowMarker) {
            removeInfoWindow();
        }
        mMarkers.remove(overlay);
        mPolylines.remove(overlay);
        mCircles.remove(overlay);
    }

    private void moveTo(CameraPosition camera) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        mCamera = zoom == camera.zoom ? camera : new CameraPosition(camera.target, zoom, camera.bearing);
        placeInfoWindow();
        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
    }

    private void cancelAnimation() {
        if (mAnimationFinish != null) {
            mHandler.removeCallbacks(mAnimationFinish);
            CancelableCallback callback = mAnimationCallback;
            mAnimationFinish = null;
            mAnimationCallback = null;
            callback.onCancel();
        }
    }

    private void onTap(float x, float y) {
        Marker hit = null;
        // A tap hits by its distance from the marker's point, while Google Maps hits the marker's
        // icon.
        double best = MARKER_HIT_DP * getDensity();
        Projection projection = getProjection();
        for (Marker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }
        if (hit == null) {
            removeInfoWindow();
        } else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(hit)) {
            hit.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLngZoom(hit.getPosition(), mCamera.zoom));
        }
    }

    /**
     * Puts the open window's bottom centre just above its marker's pin, kept inside the view.
     */
    private void placeInfoWindow() {
        if (mInfoWindowView == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        mInfoWindowView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        Point point = getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
        int left = point.x - mInfoWindowView.getMeasuredWidth() / 2;
        int top = point.y - (int) (PIN_HEIGHT_DP * getDensity()) - mInfoWindowView.getMeasuredHeight();
        mInfoWindowView.setTranslationX(Math.max(0, Math.min(left, width - mInfoWindowView.getMeasuredWidth())));
        mInfoWindowView.setTranslationY(Math.max(0, Math.min(top, height - mInfoWindowView.getMeasuredHeight())));
    }

    private void removeInfoWindow() {
        if (mInfoWindowView != null) {
            mView.removeView(mInfoWindowView);
        }
        mInfoWindowView = null;
        mInfoWindowMarker = null;
    }

    /**
     * The view's size once laid out; before that, the screen's.
     */
    private int getWidth() {
        int width = mView.getWidth();
        return width > 0 ? width : mView.getResources().getDisplayMetrics().widthPixels;
    }

    private int getHeight() {
        int height = mView.getHeight();
        return height > 0 ? height : mView.getResources().getDisplayMetrics().heightPixels;
    }

    private float getDensity() {
        return mView.getResources().getDisplayMetrics().density;
    }
}
