/*
 * Shows the vehicles in the shared UserVehiclesModel singleton as colored markers on a child map,
 * narrowed by the filter string passed in the fragment's arguments. onCreate builds the filtered
 * list from the model the parent has already loaded. Once the map is ready and loaded, the markers
 * are drawn and the first poll is scheduled. Each poll runs refreshingRunnable after
 * refreshInterval seconds, and the service reply reaches vehicleListCallback through CallBack by
 * method name. That callback replaces the shared model, rebuilds the list and markers, and
 * schedules the next poll. markerMap links this map's markers to vehicles for info windows and
 * TRACKER_GUID lookups.
 */
package com.valvivel.appFragments.monitorVehicle;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.UserVehiclesModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.ViewScaler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one filtered slice of the shared vehicle list on a map and, while resumed, polls the
 * server again after each successful reply. Prev/next buttons walk the list one vehicle at a time, and the bounds
 * button frames all of them.
 */
public class MonitorVehicleFragment extends AppBaseFragment implements OnMapReadyCallback, View.OnClickListener {


    private static final String FILTER_KEY = "filterKey";
    private UserVehicleService mUserVehicleService;
    private GoogleMap mGoogleMap;
    /**
     * Keys are markers on this fragment's map only and values are the vehicles they show; the info
     * window adapter and getSelectedMarker read it, and it is rebuilt with every marker redraw.
     */
    private  HashMap<Marker,UserVehiclesModel.Vehicle> markerMap;
    /**
     * A null handler means no poll is pending: stopRefreshing nulls it and refreshList creates a
     * new one.
     */
    private Handler mHandler;
    /**
     * Zoom level used when the camera focuses on a single vehicle.
     */
    private float cameraZoom = 16f;
    /**
     * For the "all" filter this is the same list object as the singleton's response.vehicleList;
     * for the other filters it is a new list of the matches.
     */
    private ArrayList<UserVehiclesModel.Vehicle> vehicleList;
    private ViewScaler mViewScaler;
    /**
     * Position in vehicleList for prev/next, reset to 0 when the bounds view is restored; it is
     * checked against the size before use because a refresh can shorten the list.
     */
    private int currentIndex = 0;
    private String filter;
    private boolean isRefreshing = false;
    /**
     * Set by prev/next and cleared by boundCameraOnAllVehicles; while true, redraws keep the
     * camera on the selected vehicle instead of reframing all of them.
     */
    private boolean showingSingleVehicle = false;

    /**
     * The filter is kept in the arguments so the framework can recreate the fragment with it;
     * onCreate reads it back, and a value that matches none of the parent's filter constants gives
     * an empty list.
     */
    public static MonitorVehicleFragment newInstance(String filter) {
        MonitorVehicleFragment fragment = new MonitorVehicleFragment();
        Bundle args = new Bundle();
        args.putString(FILTER_KEY,filter);
        fragment.setArguments(args);
        return fragment;
    }

    public MonitorVehicleFragment() {
        // Required empty public constructor
    }

    /**
     * Builds vehicleList right away from the singleton, so the model's response must already be
     * set before this fragment is created, and the filter argument must be present.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserVehicleService = new UserVehicleService(getActivity());
        mHandler = new Handler();
        filter = getArguments().getString(FILTER_KEY);
        vehicleList = filterVehicleList();
        markerMap = new HashMap<Marker, UserVehiclesModel.Vehicle>();
        mViewScaler = new ViewScaler(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_vehicle, container, false);
        return view;
    }

    /**
     * mAQuery is the inherited helper that initViews uses to bind the buttons; the map fragment is
     * inserted before the buttons are wired.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(),view);
        initGoogleMap();
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTopRightButtonVisibility(true);
        setBottomAddressBarVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling stopped in onPause starts again; before the map is ready its load starts it.
        if (mGoogleMap != null)
            refreshList();
    }

    /**
     * Only the pending poll is removed; a request already sent still replies, and the callback
     * then skips rescheduling because the fragment is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRefreshing();
    }

    /**
     * Passes true for the manual refresh, so a progress indicator is requested, and false for
     * background polls; the reply is routed by name to vehicleListCallback.
     */
    private void getUserVehicleList(boolean progress) {
        mUserVehicleService.getVehicleList(new CallBack(this,"vehicleListCallback"),progress);
    }

    /**
     * The reply is stored in the shared model before its code is checked, and "2" is taken as
     * success; on any other code only the message is shown and no poll is scheduled, so polling
     * stays stopped until onResume or the refresh button.
     */
    public void vehicleListCallback(Object caller, Object model) {
        UserVehiclesModel.getInstance().setModel((UserVehiclesModel)model);
        if((""+UserVehiclesModel.getInstance().response.code).equalsIgnoreCase("2")){
            isRefreshing = false;
                vehicleList = filterVehicleList();
                addAllVehiclesMarker();
                // The filtered list may be shorter after a refresh, so the index is checked first;
                // the camera then follows whichever vehicle is now at that index.
                if(showingSingleVehicle && currentIndex < vehicleList.size()){
                    UserVehiclesModel.Vehicle vehicle = vehicleList.get(currentIndex);
                    zoomMapCamera(vehicle);
                }
          // A reply that comes after onPause leaves polling stopped; onResume starts it again.
          if(isResumed())
          refreshList();
        }else {
            showToast(UserVehiclesModel.getInstance().response.message);
        }
    }

    /**
     * Cancelling first keeps at most one poll pending; for example, a refreshInterval of 30 gives
     * 30 * 1000 = 30000 ms, and an interval of 0 posts the poll to run right away.
     */
    private void refreshList(){
        stopRefreshing();
        long delayTime = UserVehiclesModel.getInstance().response.refreshInterval * 1000; // from seconds to ms
        mHandler = new Handler();
        mHandler.postDelayed(refreshingRunnable,delayTime);
    }

    /**
     * removeCallbacks drops the queued poll and nulling the handler marks that none is pending.
     */
    private void stopRefreshing(){
        if(mHandler != null){
            mHandler.removeCallbacks(refreshingRunnable);
            mHandler = null;
        }
    }

    /**
     * Background polls request no progress indicator, and the reply schedules the next one.
     */
    private Runnable refreshingRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("Refreshing...");
            isRefreshing = true;
            getUserVehicleList(false);
        }
    };

    /**
     * The map lives in the child fragment manager, so it belongs to this fragment's view;
     * getMapAsync later calls onMapReady.
     */
    private void initGoogleMap(){
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    /**
     * The map type comes from the saved preference; markers and polling wait for the map-loaded
     * callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(getAppPref().getMapType());
        mGoogleMap.setOnMapLoadedCallback(mapLoadedCallback);
    }

    GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            // The first poll is scheduled here, which ties polling to the map having loaded.
            addAllVehiclesMarker();
            refreshList();
        }
    };

    private void addAllVehiclesMarker(){
        // The map is cleared on every reply, so vehicles that no longer match the filter leave it.
        if(vehicleList != null){
            // The map and markerMap are cleared together, so markerMap holds this map's markers only.
            mGoogleMap.clear();
            markerMap.clear();
            for (UserVehiclesModel.Vehicle vehicle: vehicleList){
                addMarkerOnMap(vehicle);
            }
        }
        // Skipping the reframe in single-vehicle mode keeps a redraw from pulling the camera off
        // the selected vehicle.
        if(! showingSingleVehicle) {
            boundCameraOnAllVehicles();
        }
    }

    /**
     * Latitute and Langtitute are strings parsed with Double.valueOf, so a non-numeric value
     * throws NumberFormatException; an Engine of "On" in any case gives a green pin, and
     * everything else, including null, gives red.
     */
    private void addMarkerOnMap(final UserVehiclesModel.Vehicle vehicle){
        double lat = Double.valueOf(vehicle.Latitute);
        double lng = Double.valueOf(vehicle.Langtitute);
        LatLng location = new LatLng(lat,lng);
        MarkerOptions markerOptions = new MarkerOptions();

        int pinRes;
        if((""+vehicle.Engine).equalsIgnoreCase("On")){
            pinRes = R.drawable.marker_green;
        }else{
            pinRes = R.drawable.marker_red;
        }

        markerOptions.icon(BitmapDescriptorFactory.fromResource(pinRes));
        markerOptions.position(location);
        Marker currentMarker = mGoogleMap.addMarker(markerOptions);
        // The vehicle object is shared with the other tabs, so vehicle.marker holds whichever tab
        // drew it last; this fragment's own lookups use markerMap.
        vehicle.marker = currentMarker;
        markerMap.put(currentMarker,vehicle);
        // The adapter and click listener are set again for every marker, each replacing the
        // previous one, so the map ends up with exactly one of each.
        mGoogleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning true consumes the click, so the map skips its default behavior and
                // only the info window opens.
                return true;
            }
        });
    }

    /**
     * Leaving single-vehicle mode hides the selected info window and resets the index to 0, so the
     * next "next" press shows index 1 and "prev" shows the last vehicle.
     */
    private void boundCameraOnAllVehicles(){
        if(showingSingleVehicle){
            showingSingleVehicle = false;
            if(vehicleList != null && currentIndex < vehicleList.size()){
                Marker marker = getSelectedMarker(vehicleList.get(currentIndex));
                if(marker != null){
                    marker.hideInfoWindow();
                }
            }
            currentIndex = 0;
        }
        if(vehicleList != null && ! vehicleList.isEmpty()){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (UserVehiclesModel.Vehicle vehicle: vehicleList){
                double lat = Double.valueOf(vehicle.Latitute);
                double lng = Double.valueOf(vehicle.Langtitute);
                LatLng location = new LatLng(lat,lng);

                builder.include(location); // adding marker position
            }

            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // The padding comes from the full screen width rather than the map view; a 1080 px
            // wide screen gives (int) (1080 * 0.15) = 162 px.
            int padding = (int) (width * 0.15); // offset from edges of the map 15% of screen

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mGoogleMap.animateCamera(cu);

        }
    }

    /**
     * Animates to the vehicle at cameraZoom and opens its info window only when the animation
     * finishes; onCancel does nothing, so an interrupted animation leaves the window closed.
     */
    private void zoomMapCamera(final UserVehiclesModel.Vehicle vehicle){
        double lat = Double.valueOf(vehicle.Latitute);
        double lng = Double.valueOf(vehicle.Langtitute);
        LatLng location = new LatLng(lat,lng);
        CameraPosition mCameraPosition = new CameraPosition.Builder().target(location).zoom(cameraZoom).build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // The vehicle objects are shared by all tabs, so this map's marker is looked up here.
                Marker marker = getSelectedMarker(vehicle);
                if(marker != null){
                    marker.showInfoWindow();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The four map buttons all go to onClick; the toolbar refresh button is registered in
     * setMenuVisibility.
     */
    private void initViews(){
        mAQuery.id(R.id.mapViewBtn).clicked(this);
        mAQuery.id(R.id.boundVehicleBtn).clicked(this);
        mAQuery.id(R.id.prevBtn).clicked(this);
        mAQuery.id(R.id.nextBtn).clicked(this);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // The pager makes the shown tab's menu visible; the toolbar's refresh button belongs to it.
        if (visible) {
            setTopRightButton(R.drawable.refresh_icon, this);
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons act on the map, so taps before it is ready do nothing; onMapReady applies
        // the saved map type and its load brings the markers and the first poll.
        if(mGoogleMap == null) return;
        switch (v.getId()){
            case R.id.mapViewBtn:
                changeMapView();
                break;
            case R.id.boundVehicleBtn:
                boundCameraOnAllVehicles();
                break;
            case R.id.prevBtn:
                // The flag is set before moving, so the next poll reply keeps the camera on this
                // vehicle.
                showingSingleVehicle = true;
                performPrevNextClick(false);
                break;
            case R.id.nextBtn:
                showingSingleVehicle = true;
                performPrevNextClick(true);
                break;
            case R.id.actonBarTopRightImgV:
                // Cancels the pending poll and fetches now with a progress indicator; the reply
                // then schedules the next poll from a full interval.
                stopRefreshing();
                getUserVehicleList(true);
                break;
        }
    }

    /**
     * Wraps at both ends: with 3 vehicles, "next" from index 2 goes to 0 and "prev" from index 0
     * goes to 2. An empty list does nothing.
     */
    private void performPrevNextClick(boolean isNext){
        if(vehicleList != null && ! vehicleList.isEmpty()){
            if(isNext){
                if(currentIndex < vehicleList.size() - 1){
                    currentIndex++;
                }else{
                    currentIndex = 0;
                }
            }else{
                if(currentIndex > 0){
                    currentIndex--;
                }else{
                    currentIndex = vehicleList.size() - 1;
                }
            }

            UserVehiclesModel.Vehicle vehicle = vehicleList.get(currentIndex);
            zoomMapCamera(vehicle);
        }
    }

    /**
     * Does a linear scan of this map's markers, comparing TRACKER_GUID without case, and returns
     * the first match or null when the vehicle is not drawn here.
     */
    private Marker getSelectedMarker(UserVehiclesModel.Vehicle vehicle){
        for(Map.Entry<Marker, UserVehiclesModel.Vehicle> entry : markerMap.entrySet()){
            if(entry.getValue().TRACKER_GUID.equalsIgnoreCase(vehicle.TRACKER_GUID)){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Toggles between normal and satellite, and any other stored type becomes normal. The choice
     * is saved, but other tabs only read it in onMapReady, so their maps keep their type until
     * they are created again.
     */
    private void changeMapView(){
        int mapType;
        if(getAppPref().getMapType() == GoogleMap.MAP_TYPE_NORMAL){
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
        }else{
            mapType = GoogleMap.MAP_TYPE_NORMAL;
        }
        getAppPref().setMapType(mapType);
        mGoogleMap.setMapType(mapType);
    }

    /**
     * Moving and idle use the numeric flags equal to 1, while stopped and started compare Engine
     * with "Off" and "On" without case. A vehicle can match several tabs.
     */
    private ArrayList<UserVehiclesModel.Vehicle> filterVehicleList(){
        ArrayList<UserVehiclesModel.Vehicle> tempList = new ArrayList<>();
        if(filter.equalsIgnoreCase(MonitorVehicleParentFragment.ALL_FILTER)){
             tempList = UserVehiclesModel.getInstance().response.vehicleList;
        }else {
            for (UserVehiclesModel.Vehicle vehicle : UserVehiclesModel.getInstance().response.vehicleList) {
                if (filter.equalsIgnoreCase(MonitorVehicleParentFragment.MOVING_FILTER)) {
                    if (vehicle.moving == 1) {
                        tempList.add(vehicle);
                    }
                } else if (filter.equalsIgnoreCase(MonitorVehicleParentFragment.STOPPED_FILTER)) {
                    if ((""+vehicle.Engine).equalsIgnoreCase("Off")) {
                        tempList.add(vehicle);
                    }
                } else if (filter.equalsIgnoreCase(MonitorVehicleParentFragment.STARTED_FILTER)) {
                    if ((""+vehicle.Engine).equalsIgnoreCase("On")) {
                        tempList.add(vehicle);
                    }
                } else if (filter.equalsIgnoreCase(MonitorVehicleParentFragment.IDLE_FILTER)) {
                    if (vehicle.idle == 1) {
                        tempList.add(vehicle);
                    }
                }
            }
        }

        return tempList;
    }

    /**
     * Returning null from getInfoWindow keeps the map's default frame, and getInfoContents fills a
     * newly inflated layout every time a window opens.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
        private LayoutInflater mInflater;

        public MarkerInfoWindowAdapter() {
            this.mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View infoView = mInflater.inflate(R.layout.map_infowindow_layout, null, false);

            TextView trackerName = (TextView)infoView.findViewById(R.id.map_marker_trackerName);
            TextView speed = (TextView)infoView.findViewById(R.id.map_marker_speed);
            TextView mileage = (TextView)infoView.findViewById(R.id.map_marker_mileage);
            TextView date = (TextView)infoView.findViewById(R.id.map_marker_date);
            TextView time = (TextView)infoView.findViewById(R.id.map_marker_time);
            TextView ignition = (TextView)infoView.findViewById(R.id.map_marker_ignition);
            TextView disable = (TextView)infoView.findViewById(R.id.map_marker_disable);
            TextView status = (TextView)infoView.findViewById(R.id.map_marker_status);

            UserVehiclesModel.Labels labels = UserVehiclesModel.getInstance().response.labels;
            UserVehiclesModel.Vehicle mSelectedVehicle = markerMap.get(marker);
            // When the marker is not in markerMap or the labels are missing, the layout is
            // returned with its fields unset.
            if(mSelectedVehicle != null && labels != null) {
                trackerName.setText(Html.fromHtml("<b>"+labels.trackerName+"</b> "+mSelectedVehicle.TrackerName));
                speed.setText(Html.fromHtml("<b>"+labels.speed+"</b> "+mSelectedVehicle.Speed+" "+labels.speedUnit));
                mileage.setText(Html.fromHtml("<b>"+labels.mileage+"</b> "+mSelectedVehicle.Mileage+" "+labels.mileageUnit));
                date.setText(Html.fromHtml("<b>"+labels.date+"</b> "+mSelectedVehicle.Date));
                time.setText(Html.fromHtml("<b>"+labels.trackertime+"</b> "+mSelectedVehicle.Time));
                ignition.setText(Html.fromHtml("<b>"+labels.ignition+"</b> "+mSelectedVehicle.Engine));
                disable.setText(Html.fromHtml("<b>"+labels.disabled+"</b> "+mSelectedVehicle.disabled));
                // Status text of "Online" in any case is shown in green, and any other status is
                // shown in red.
                if(mSelectedVehicle.status.equalsIgnoreCase("Online")) {
                    status.setText(Html.fromHtml("<b>" + labels.status + "</b> " + "<font color = '#008000'>" + mSelectedVehicle.status + "</font>"));
                }else{
                    status.setText(Html.fromHtml("<b>" + labels.status + "</b> " + "<font color = '#FF0000'>" + mSelectedVehicle.status + "</font>"));
                }
            }
            return infoView;
        }
    }

}
