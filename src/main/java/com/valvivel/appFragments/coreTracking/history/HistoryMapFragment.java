/*
 * Shows one recorded route on a Google map and can replay it with a moving marker, using either
 * the continuous history records or a single trip's signals, as chosen by a boolean argument at
 * creation. The records are read from the AppDataUtil singleton, so a caller must store them there
 * before the fragment is created. Once the map arrives asynchronously, the route line, start and
 * end markers and a camera fit are drawn from one coordinate list. That list is rebuilt from the
 * records' latitude and longitude strings on every call. Play passes the points and engine flags
 * to the shared AnimateMakerUtil singleton, which calls back through the listener methods so the
 * bottom labels can follow the marker.
 */
package com.valvivel.appFragments.coreTracking.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.AppUiDataModels.UiHistoryModel;
import com.valvivel.appDataModels.ContinuousHistoryModel;
import com.valvivel.appDataModels.ContinuousHistoryModel.History;
import com.valvivel.appDataModels.TripHistoryModel;
import com.valvivel.appDataModels.TripHistoryModel.TripData;
import com.valvivel.appDataModels.TripHistoryModel.TripSignal;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appInterfaces.OnMapMarkerAnimationListener;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.mapMarkerUtil.AnimateMakerUtil;
import com.valvivel.appUtils.screenDisplayUtil.ScreenLightUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own map-ready callback, click listener and marker-animation listener, so all map
 * events come back into this one fragment.
 */
public class HistoryMapFragment extends AppBaseFragment implements OnMapReadyCallback, View.OnClickListener, OnMapMarkerAnimationListener
{
    /**
     * Argument key for the data-source flag; newInstance writes it and onCreate reads it.
     */
    private static final String CONTINUE_ARGS_KEY = "continue_args_key";
    private static final String DATA_LIST_KEY = "data_list_key";
    /**
     * True reads continueDataList, false reads tripData; every data-dependent method branches on
     * it.
     */
    private boolean isContinue;

    private GoogleMap mGoogleMap;
    private ImageButton mapViewBtn, mapPlayBtn, mapPauseBtn;
    /**
     * Only one of continueDataList and tripData is filled for a given instance; the other stays
     * null.
     */
    private ArrayList<History> continueDataList;
    private TripData tripData;

    /**
     * Display labels from whichever history model matches the mode, used for the title and every
     * bottom-info line.
     */
    private UiHistoryModel mLabels;

    //new instance
    public static HistoryMapFragment newInstance(boolean isContinue)
    {
        // The flag travels in the arguments Bundle, which the framework keeps when it recreates
        // the fragment.
        HistoryMapFragment fragment = new HistoryMapFragment();
        Bundle args = new Bundle();
        args.putBoolean(CONTINUE_ARGS_KEY, isContinue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since otherwise the arguments, and so the flag,
        // are missing.
        isContinue = getArguments().getBoolean(CONTINUE_ARGS_KEY);
        if (isContinue) {
            // Reads whatever list AppDataUtil holds right now, so it must be set before this
            // fragment is shown.
            continueDataList = AppDataUtil.getInstance().getContinuousHistoryList();
            mLabels = ContinuousHistoryModel.getInstance().response.labels;
        }
        else {
            tripData = AppDataUtil.getInstance().getTripData();
            mLabels = TripHistoryModel.getInstance().response.labels;
        }
        setActionBarTitle(mLabels.pageTitle);
        // A new route is replayed from its first point, whatever an earlier replay left behind.
        AnimateMakerUtil.getInstance().stopAnimation();
        AnimateMakerUtil.getInstance().setCurrentIndex(0);
        AnimateMakerUtil.getInstance().setNextIndex(1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery is bound to this fragment's view and must exist before initView, which looks up
        // every button and label through it.
        mAQuery = new AQuery(getActivity(), view);
        initGoogleMap();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on from onResume and is released in onPause, so every return to this
        // screen keeps it on again.
        ScreenLightUtil.getInstance().keepScreenAlive(getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ScreenLightUtil.getInstance().clearKeepScreenAlive(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A replay still running when the screen goes is stopped and no longer calls back here.
        AnimateMakerUtil.getInstance().stopAnimation();
        AnimateMakerUtil.getInstance().setOnMapMarkerAnimationListener(null);
    }

    /**
     * initiate google map.
     */
    private void initGoogleMap()
    {
        // A child fragment manager keeps the map inside this fragment; getMapAsync delivers the
        // map later in onMapReady, not during this call.
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    /**
     * Initialise all views.
     */
    private void initView()
    {
        mapViewBtn = (ImageButton) mAQuery.id(R.id.mapViewBtn).getView();
        mapPlayBtn = (ImageButton) mAQuery.id(R.id.mapPlayBtn).getView();
        mapPauseBtn = (ImageButton) mAQuery.id(R.id.mapPauseBtn).getView();

        mapViewBtn.setOnClickListener(this);
        mapPlayBtn.setOnClickListener(this);
        mapPauseBtn.setOnClickListener(this);

        // Shows the first record's details before any replay, so the selected list must hold at
        // least one record.
        if (isContinue)
            updateBottomInfo(continueDataList.get(0));
        else
            updateBottomInfo(tripData.mTrip.mTripSignals.get(0));
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;
        // Uses the stored map type, the same preference that changeMapView toggles, so the last
        // choice applies on the next visit.
        mGoogleMap.setMapType(getAppPref().getMapType());

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // All three steps use the same coordinate list, so line, markers and camera bounds always
        // cover the same points.
        drawLineOnRoute();
        addMarkerOnRoute();
        boundCameraToMarkers();
    }

    @Override
    public void onClick(View v)
    {
        // The buttons act on the map, so a press before onMapReady does nothing.
        if (mGoogleMap == null)
            return;
        switch (v.getId())
        {
            case R.id.mapViewBtn:
                changeMapView();
                break;
            case R.id.mapPlayBtn:
                startMarkerAnimation();
                break;
            case R.id.mapPauseBtn:
                stopMarkerAnimation();
                break;
        }
    }

    //Start animation of marker.
    private void startMarkerAnimation()
    {
        // The coordinate list and the engine list are built from the same records in the same
        // order, so index i in both refers to record i.
        List<LatLng> latLngList = getDirectionList();
        Bitmap pinBmp = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
        AnimateMakerUtil.getInstance().setEngineStatusList(getEngineStatusList());
        AnimateMakerUtil.getInstance().startAnimation(mGoogleMap, latLngList, pinBmp);
        AnimateMakerUtil.getInstance().setOnMapMarkerAnimationListener(this);

        // The top info panel shows only during playback; stopMarkerAnimation hides it again.
        mAQuery.id(R.id.topInfoContainer).visible();
    }

    @Override
    public void onAnimationFinished() {
        // When the replay ends, the camera zooms back out to fit the whole route.
        boundCameraToMarkers();
    }

    @Override
    public void onAnimationStop(int currentIndex, int nextIndex, List<LatLng> directionList)
    {
    }

    @Override
    public void onRouteChange(int currentIndex, int nextIndex, List<LatLng> directionList)
    {
        Object matchedPoint = null;
        // Only the current index is used; the matching record is found by exact coordinates from
        // that position on, so it is the record at the current index itself.
        Double currentLat = directionList.get(currentIndex).latitude;
        Double currentLong = directionList.get(currentIndex).longitude;

        if (isContinue)
        {
            // Compares parsed doubles exactly; the first record with identical coordinates from
            // the current index on wins, so repeated points show the current record's details.
            for (History cHistory : continueDataList.subList(currentIndex, continueDataList.size()))
            {
                // Double.valueOf throws NumberFormatException when a record's coordinate text is
                // not a number.
                Double lat = Double.valueOf(cHistory.Latitute);
                Double lng = Double.valueOf(cHistory.Langtitute);
                int latRes = Double.compare(currentLat, lat);
                int lngRes = Double.compare(currentLong, lng);
                if (latRes == 0 && lngRes == 0)
                {
                    matchedPoint = cHistory;
                    break;
                }
            }
        }
        else
        {
            // Same lookup for trip signals: with currentIndex 3, the search starts at signal 3.
            // directionList[3] was parsed from that same signal's strings, so it matches on the
            // first pass.
            for (TripSignal mTripSignal : tripData.mTrip.mTripSignals.subList(currentIndex, tripData.mTrip.mTripSignals.size()))
            {
                Double lat = Double.valueOf(mTripSignal.Latitute);
                Double lng = Double.valueOf(mTripSignal.Langtitute);
                int latRes = Double.compare(currentLat, lat);
                int lngRes = Double.compare(currentLong, lng);
                if (latRes == 0 && lngRes == 0)
                {
                    matchedPoint = mTripSignal;
                    break;
                }
            }
        }
        // If nothing matches, matchedPoint stays null and updateBottomInfo leaves the previous
        // values showing.
        updateBottomInfo(matchedPoint);
    }

    /**
     * Stop animation
     */
    private void stopMarkerAnimation()
    {
        // Stops the replay, refits the camera to the whole route and hides the top info panel.
        AnimateMakerUtil.getInstance().stopAnimation();
        boundCameraToMarkers();

        mAQuery.id(R.id.topInfoContainer).gone();
    }

    /**
     * @return get list location LatLng
     */
    private List<LatLng> getDirectionList()
    {
        // Returns a new list on each call with one LatLng per record, in record order;
        // onRouteChange relies on that order to map an index back to a record.
        List<LatLng> tempLatLng = new ArrayList<>();
        if (isContinue) {
            for (History mData : continueDataList) {
                Double latitude = Double.valueOf(mData.Latitute);
                Double longitude = Double.valueOf(mData.Langtitute);
                LatLng latLng = new LatLng(latitude, longitude);
                tempLatLng.add(latLng);
            }
        }
        else {
            for (TripSignal mData : tripData.mTrip.mTripSignals) {
                Double latitude = Double.valueOf(mData.Latitute);
                Double longitude = Double.valueOf(mData.Langtitute);
                LatLng latLng = new LatLng(latitude, longitude);
                tempLatLng.add(latLng);
            }
        }
        return tempLatLng;
    }

    /**
     * @return make a boolean list of engine status
     */
    private ArrayList<Boolean> getEngineStatusList() {
        // A status is true only when the Engine text equals "On" ignoring case: "ON" gives true,
        // while "Off" or any other text gives false.
        ArrayList<Boolean> engineStatusList = new ArrayList<>();
        if (isContinue) {
            for (History mData : continueDataList) {
                boolean status = mData.Engine.equalsIgnoreCase("On");
                engineStatusList.add(status);
            }
        }
        else {
            for (TripSignal mData : tripData.mTrip.mTripSignals) {
                boolean status = mData.Engine.equalsIgnoreCase("On");
                engineStatusList.add(status);
            }
        }
        return engineStatusList;
    }

    /**
     * Update bottom View
     *
     */
    private void updateBottomInfo(Object point)
    {
        // A null point is ignored, which keeps the last shown details.
        if (point != null)
        {
            if (isContinue)
            {
                History history = (History) point;
                // Each line is built as label, colon, value, with a unit label appended where one
                // exists; the speed line reads "<speed label>: <Speed> <speedUnit>".
                mAQuery.id(R.id.timeTv).text(mLabels.trackertime + ": " + history.Time);
                mAQuery.id(R.id.speedTv).text(mLabels.speed + ": " + history.Speed + " " + mLabels.speedUnit);
                mAQuery.id(R.id.mileageTv).text(mLabels.mileage + ": " + history.Mileage + " " + mLabels.mileageUnit);
                mAQuery.id(R.id.engineTv).text(mLabels.ignition + ": " + history.Engine);
            }
            else
            {
                TripSignal mTripSignal = (TripSignal) point;
                mAQuery.id(R.id.timeTv).text(mLabels.trackertime + ": " + mTripSignal.Time);
                mAQuery.id(R.id.speedTv).text(mLabels.speed + ": " + mTripSignal.Speed + " " + mLabels.speedUnit);
                mAQuery.id(R.id.mileageTv).text(mLabels.mileage + ": " + mTripSignal.Mileage + " " + mLabels.mileageUnit);
                mAQuery.id(R.id.engineTv).text(mLabels.ignition + ": " + mTripSignal.Engine);
            }
        }
    }

    /**
     * Draw line on route
     */
    private void drawLineOnRoute() {
        List<LatLng> latLngList = getDirectionList();
        PolylineOptions rectOptions = new PolylineOptions();
        rectOptions.color(ContextCompat.getColor(getActivity(), R.color.map_route_color));
        // The route line is drawn in the route colour, 5 pixels wide, through every point in
        // record order.
        rectOptions.width(5);

        for (LatLng latLng : latLngList) {
            rectOptions.add(latLng);
        }
        mGoogleMap.addPolyline(rectOptions);
    }

    /**
     * Add a marker on rout
     */
    private void addMarkerOnRoute()
    {
        // Labels the first and last points; a route with a single point gets both labels at the
        // same position.
        IconGenerator iconGenerator = new IconGenerator(getActivity());
        List<LatLng> latLngList = getDirectionList();
        LatLng startPoint = latLngList.get(0);
        LatLng endPoint = latLngList.get(latLngList.size() - 1);
        addCustomMarkerIcon(iconGenerator, "Start Point", startPoint);
        addCustomMarkerIcon(iconGenerator, "End Point", endPoint);
    }

    /**
     * Add custom marker on map
     */
    private void addCustomMarkerIcon(IconGenerator iconFactory, CharSequence text, LatLng position)
    {
        // The icon is a text bubble. The generator's anchor places the bubble's pointer on the
        // position rather than centring the image there.
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Add simple marker on map
     */
    private Marker addMarker(LatLng latLng, String title, boolean engineStatusOn)
    {
        int pinRes;
        MarkerOptions markerOptions = new MarkerOptions();

        // Picks a green pin when the engine is on and a red pin otherwise.
        if (engineStatusOn)
            pinRes = R.drawable.marker_green;
        else
            pinRes = R.drawable.marker_red;

        markerOptions.icon(BitmapDescriptorFactory.fromResource(pinRes));
        markerOptions.position(latLng);
        markerOptions.title(title);
        return mGoogleMap.addMarker(markerOptions);
    }

    //Bound camera view to all route points
    private void boundCameraToMarkers()
    {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // this needs at least one record.
        List<LatLng> latLngList = getDirectionList();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : latLngList) {
            builder.include(latLng);
        }
        //then obtain the LatLngBounds
        LatLngBounds bounds = builder.build();

        //150 px padding around the bounds
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
        mGoogleMap.animateCamera(cu);
    }

    private void changeMapView()
    {
        int mapType;
        // Toggles only between normal and satellite: any stored type other than normal switches to
        // normal. The address text turns white over satellite imagery and black over the normal
        // map.
        if (getAppPref().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
        else {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.black));
        }

        // Saves the choice before applying it, so onMapReady starts with this type the next time
        // the map opens.
        getAppPref().setMapType(mapType);
        mGoogleMap.setMapType(mapType);
    }
}
