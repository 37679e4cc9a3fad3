// Stand-in for Google Play services Maps' SupportMapFragment: a support-library Fragment showing a plain view and handing out the GoogleMap stand-in kept over it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mWaitingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mWaitingCallbacks) {
            postMapReady(callback);
        }
        mWaitingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /**
     * Call on the main thread. The callback gets the map on the main thread once this fragment's
     * view exists; while it is not yet created, the callback waits for it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            postMapReady(callback);
        } else {
            mWaitingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view may have gone before the looper came round to this.
                if (mMap != null) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
