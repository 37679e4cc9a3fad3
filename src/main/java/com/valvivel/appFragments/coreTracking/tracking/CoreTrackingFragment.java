/*
 * Shows one tracked vehicle on a Google map and keeps the map current by polling the vehicle
 * service. onCreate reads the first vehicle from the shared VehicleDetailModel singleton. Each
 * onStart swaps in a fresh child SupportMapFragment, and once that map has loaded it places the
 * car marker and schedules the first poll on a Handler. Each poll response either redraws the
 * track through every point collected so far or, while the phone-location view is active, redraws
 * car and phone markers joined by a line, and then schedules the next poll. The flags
 * isMapRefreshing and isMobileLocOn, set by buttons and the poll runnable, decide what the shared
 * callback does; a dialog opened from the action bar sends an engine command for the selected
 * vehicle.
 */
package com.valvivel.appFragments.coreTracking.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.MapUtil;
import com.valvivel.appUtils.MobileLocUtil;
import com.valvivel.appUtils.screenDisplayUtil.ScreenLightUtil;
import com.valvivel.appUtils.userDataUtil.UserSession;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Acts as the map-ready callback and as the click listener for the four map buttons and the action
 * bar's top-right button.
 */
public class CoreTrackingFragment extends AppBaseFragment implements
        OnMapReadyCallback, View.OnClickListener {

    /**
     * Stays null until onMapReady runs; setMarkerOnCarLoc checks for that before drawing.
     */
    private GoogleMap mGoogleMap;
    /**
     * Both markers are replaced on every redraw; their tags tell them apart in the marker click
     * listener.
     */
    private Marker carLocMarker,mobileLocMarker;
    private Handler mHandler;
    /**
     * isMapRefreshing is set just before a poll or manual refresh so the response is appended
     * rather than replacing the list, and the callback clears it. isMobileLocOn picks the redraw a
     * poll does: set when a phone location is drawn, cleared when the track is drawn.
     */
    private boolean isDrawLine = false, isMapRefreshing = false,isMobileLocOn=false;
    /**
     * The point currently shown: the first entry after a normal load, the last entry after a
     * refresh.
     */
    private VehicleDetailModel.Vehicle mSelectedVehicle;
    private UserVehicleService mUserVehicleService;
    /**
     * Compared case-insensitively against the marker tag in the click listener.
     */
    private static final String CAR_MARKER_TAG="car_marker",MOBILE_MARKER_TAG="mobile_marker";

    /**
     * Background polls pass false so no progress indicator appears; the manual refresh button
     * passes true. The string in the CallBack names the handler method below.
     */
    private void getVehicleDetail(boolean showProgress) {
        mUserVehicleService.getVehicleDetail(AppDataUtil.getInstance().getTrackerId(),
                new CallBack(this, "vehicleDetailCallback"), showProgress);
    }

    /**
     * Handles both the first load and each refresh, but only when this response's code is "2" and
     * the screen still has its view: a poll answered after the screen was left is dropped. A
     * normal load replaces the vehicle list and shows its first entry. A refresh appends the new
     * points to the list and shows the newest one, so the track grows with every poll.
     */
    public void vehicleDetailCallback(Object caller, Object model) {
        VehicleDetailModel mModel = (VehicleDetailModel) model;
        // Prefixing "" turns the code into text whatever its type, so a null code becomes "null"
        // and fails the check.
        if (getView() != null && ("" + mModel.response.code).equalsIgnoreCase("2")) {
            if (!isMapRefreshing) {
                VehicleDetailModel.getInstance().setModel((VehicleDetailModel) model);
                // A normal load expects at least one vehicle entry in the response.
                mSelectedVehicle = VehicleDetailModel.getInstance().response.vehicleDetail.get(0);
                setMarkerOnCarLoc(false);
            } else {
                isMapRefreshing = false;
                VehicleDetailModel.getInstance().appendList((VehicleDetailModel) model);
                int listSize = VehicleDetailModel.getInstance().response.vehicleDetail.size();
                // For example, a list of 3 points plus 2 appended gives size 5, so index 4, the
                // newest point, is shown.
                mSelectedVehicle = VehicleDetailModel.getInstance().response.vehicleDetail.get(listSize - 1);
                if (!isMobileLocOn)
                    drawLineWithMarkerOnTrackPoint();
                else
                    setMarkerOnMobileLoc();
            }
            // Every handled response schedules the next poll, which keeps the refresh loop going.
            // A response with any code other than "2", or one that comes after the view is gone,
            // is not rescheduled, so polling stops.
            refreshMap();
        }
    }

    private void refreshMap() {
        // Cancelling first keeps at most one poll pending, even when a refresh button and a
        // response both reschedule.
        stopRefreshing();
        // The Handler binds to the calling thread's looper, so the runnable runs on that thread.
        mHandler = new Handler();

        // With no selected vehicle a Handler is still created but nothing is posted, so
        // setMenuVisibility will not restart polling.
        if (mSelectedVehicle != null) {
            // The interval is in seconds and postDelayed takes milliseconds: an interval of 30
            // gives 30000.
            long delayTime = mSelectedVehicle.refreshInterval * 1000;
            Logger.log("delay Time " + delayTime);
            mHandler.postDelayed(refreshRunnable, delayTime);
        }
    }

    /**
     * Nulling mHandler is what setMenuVisibility checks to know polling has to be started again.
     */
    private void stopRefreshing() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshRunnable);
            mHandler = null;
        }
    }

    /**
     * Sets the refresh flag before the request so vehicleDetailCallback appends the response
     * instead of replacing the list.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.log("refreshing...");
            isMapRefreshing = true;
            getVehicleDetail(false);
        }
    };

    public static CoreTrackingFragment newInstance() {
        CoreTrackingFragment mFrag = new CoreTrackingFragment();
        return mFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model singleton must already hold at least one vehicle when this fragment is
        // created; initViews reads this entry too.
        mSelectedVehicle= VehicleDetailModel.getInstance().response.vehicleDetail.get(0);
        mUserVehicleService = new UserVehicleService(getActivity());
        // Prepares the location client that setMarkerOnMobileLoc later asks for the phone's last
        // location.
        MobileLocUtil.getInstance().initGoogleApiClient(getActivity());
        Logger.log("onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_core_tracking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAQuery is inherited from the base fragment and must be set before initViews uses it.
        mAQuery = new AQuery(getActivity(), view);
        initViews();

    }

    @Override
    public void onStart() {
        super.onStart();
        // A new map fragment is created on every start, which also restarts polling once that map
        // loads.
        initGoogleMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("Tracking onResume");
        // Passing this routes the top-right button's clicks to onClick, where it opens the command
        // dialog.
        setTopRightButton(R.drawable.ic_car_commond, this);
        ScreenLightUtil.getInstance().keepScreenAlive(getActivity());
        // Location updates stopped in onPause start again.
        MobileLocUtil.getInstance().onResume();

    }

    private void initViews() {
        mAQuery.id(R.id.mapViewBtn).clicked(this);
        mAQuery.id(R.id.mapRefreshBtn).clicked(this);
        mAQuery.id(R.id.mobileLocBtn).clicked(this);
        mAQuery.id(R.id.carLocBtn).clicked(this);

        // The address comes from the vehicle chosen in onCreate and is set only here; polls do not
        // update it.
        String address = mSelectedVehicle.poi + " " + mSelectedVehicle.address;
        mAQuery.id(R.id.mapAddressTv).text(address);
    }

    private void initGoogleMap() {
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        // replace drops any map fragment left from an earlier start; getMapAsync calls onMapReady
        // once the map is usable.
        fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Uses the saved map type, so a choice made with changeMapView survives restarts.
        mGoogleMap.setMapType(getAppPref().getMapType());
        // Drawing waits until the map has loaded so the first camera zoom and polling start on a
        // ready map.
        mGoogleMap.setOnMapLoadedCallback(onMapLoadedCallback);
    }

    GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {

        @Override
        public void onMapLoaded() {
            // Zooms onto the car and opens its info window, then starts the poll loop.
            setMarkerOnCarLoc(true);
            refreshMap();
        }
    };

    /**
     * Adds a car marker for mSelectedVehicle without removing earlier ones;
     * drawLineWithMarkerOnTrackPoint clears the map before calling it, the first-load callback
     * does not.
     */
    private void setMarkerOnCarLoc(boolean isZoom) {
        try {
            if(mGoogleMap != null && mSelectedVehicle!=null){
                // Blank or missing coordinates become 0.0 through convertStringToDouble.
                double carLat = convertStringToDouble(mSelectedVehicle.Latitute);
                double carLng = convertStringToDouble(mSelectedVehicle.Langtitute);

                LatLng carLoc = new LatLng(carLat, carLng);
                MarkerOptions markerOptions = new MarkerOptions();

                int pinRes = R.drawable.marker_red;
                // Green pin when Engine is "On" in any case, red for anything else; a null Engine
                // throws and is swallowed by the catch below.
                if (mSelectedVehicle.Engine.equalsIgnoreCase("On")) {
                    pinRes = R.drawable.marker_green;
                }
                markerOptions.icon(BitmapDescriptorFactory.fromResource(pinRes));

                markerOptions.position(carLoc);
                carLocMarker = mGoogleMap.addMarker(markerOptions);
                carLocMarker.setTag(CAR_MARKER_TAG);

                // The info window adapter and click listener are set again on every call,
                // replacing the map's previous ones.
                mGoogleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());

                mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Only the car marker opens an info window; tapping the phone marker shows
                        // nothing.
                        if((""+marker.getTag()).equalsIgnoreCase(CAR_MARKER_TAG))
                        marker.showInfoWindow();

                        // Returning true consumes the tap, so the map's default tap handling,
                        // which moves the camera and opens the window, does not run.
                        return true;
                    }
                });

                if (isZoom)
                    zoomMapCamera(carLoc, carLocMarker);

            }
        }catch (Throwable ignore) {
            // Any failure while drawing is swallowed; on an out-of-memory error it also asks the
            // VM to collect garbage.
            if (ignore instanceof OutOfMemoryError) {
                System.gc();
            }
        }

    }



    /**
     * Returning null from getInfoWindow keeps the map's default window frame and fills it with the
     * view from getInfoContents.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private LayoutInflater mInflater;

        public MarkerInfoWindowAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Inflated fresh for each window, with field labels taken from the server's label set.
            View infoView = mInflater.inflate(R.layout.map_infowindow_layout, null, false);

            TextView trackerName = (TextView) infoView.findViewById(R.id.map_marker_trackerName);
            TextView speed = (TextView) infoView.findViewById(R.id.map_marker_speed);
            TextView mileage = (TextView) infoView.findViewById(R.id.map_marker_mileage);
            TextView date = (TextView) infoView.findViewById(R.id.map_marker_date);
            TextView time = (TextView) infoView.findViewById(R.id.map_marker_time);
            TextView ignition = (TextView) infoView.findViewById(R.id.map_marker_ignition);
            TextView disable = (TextView) infoView.findViewById(R.id.map_marker_disable);
            TextView status = (TextView) infoView.findViewById(R.id.map_marker_status);

            VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance().response.labels;
            // The date row is always hidden; only the tracker time is shown.
            date.setVisibility(View.GONE);
            // Without a selected vehicle or labels the layout is returned with its default texts.
            if (mSelectedVehicle != null && labels != null) {
                trackerName.setText(Html.fromHtml("<b>" + labels.trackerName + "</b> " + mSelectedVehicle.TrackerName));
                speed.setText(Html.fromHtml("<b>" + labels.speed + "</b> " + mSelectedVehicle.Speed + " " + labels.speedUnit));
                mileage.setText(Html.fromHtml("<b>" + labels.mileage + "</b> " + mSelectedVehicle.Mileage + " " + labels.mileageUnit));
                time.setText(Html.fromHtml("<b>" + labels.trackertime + "</b> " + mSelectedVehicle.Time));
                ignition.setText(Html.fromHtml("<b>" + labels.ignition + "</b> " + mSelectedVehicle.Engine));
                disable.setText(Html.fromHtml("<b>" + labels.disabled + "</b> " + mSelectedVehicle.disabled));

                // "Online" in any case shows the status in green, anything else in red.
                if (mSelectedVehicle.status.equalsIgnoreCase("Online"))
                    status.setText(Html.fromHtml("<b>" + labels.status + "</b> <font color = '#008000'>" + mSelectedVehicle.status + "</font>"));
                else
                    status.setText(Html.fromHtml("<b>" + labels.status + "</b> <font color = '#FF0000'>" + mSelectedVehicle.status + "</font>"));
            }

            return infoView;
        }

    }

    /**
     * Does nothing when no last phone location is known, leaving isMobileLocOn and the map
     * unchanged.
     */
    private void setMarkerOnMobileLoc() {
        try{
            Location mCurrentLoc = MobileLocUtil.getInstance().getLastCurrentLocation();

            if (mCurrentLoc != null) {
                isMobileLocOn=true;
                // Clearing removes the track polyline and old markers, so only the two markers and
                // their connecting line remain.
                mGoogleMap.clear();

                double mobLat = mCurrentLoc.getLatitude();
                double moblng = mCurrentLoc.getLongitude();

                double carLat = convertStringToDouble(mSelectedVehicle.Latitute);
                double carLng = convertStringToDouble(mSelectedVehicle.Langtitute);

                LatLng mobileLoc = new LatLng(mobLat, moblng);
                LatLng carLoc = new LatLng(carLat, carLng);

                MarkerOptions mobMarkerOption = new MarkerOptions();
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_blue);
                mobMarkerOption.icon(bitmap);
                mobMarkerOption.position(mobileLoc);

                MarkerOptions carMarkerOption = new MarkerOptions();
                int pinRes;
                if (mSelectedVehicle.Engine.equalsIgnoreCase("On"))
                    pinRes = R.drawable.marker_green;
                else
                    pinRes = R.drawable.marker_red;

                carMarkerOption.icon(BitmapDescriptorFactory.fromResource(pinRes));
                carMarkerOption.position(carLoc);

                carLocMarker = mGoogleMap.addMarker(carMarkerOption);
                carLocMarker.setTag(CAR_MARKER_TAG);


                mobileLocMarker = mGoogleMap.addMarker(mobMarkerOption);
                mobileLocMarker.setTag(MOBILE_MARKER_TAG);

                // Reads the phone location again, draws the line and moves the camera so both
                // points are in view.
                drawLineBetweenLoc();

                isDrawLine = true;
            }
        }catch (Throwable ignore) {
            if (ignore instanceof OutOfMemoryError) {
                System.gc();
            }
        }


    }

    private void zoomMapCamera(LatLng latLng, final Marker marker) {
        // Zoom level 16 centred on the given point.
        CameraPosition mCameraPosition = new CameraPosition.Builder()
                .target(latLng).zoom(16.0f).build();
        mGoogleMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(mCameraPosition),
                new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        // The info window opens only after the animation finishes; onCancel does
                        // nothing, so an interrupted animation shows no window.
                        if (marker != null)
                            try{
                                marker.showInfoWindow();
                            }catch (Throwable ignore) {
                                if (ignore instanceof OutOfMemoryError) {
                                    System.gc();
                                }
                            }

                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapViewBtn:
                changeMapView();
                break;
            // Cancels the pending poll and marks the request as a refresh; the response is
            // appended and the callback schedules the next poll.
            case R.id.mapRefreshBtn:
                stopRefreshing();
                isMapRefreshing = true;
                getVehicleDetail(true);
                break;
            case R.id.mobileLocBtn:
                setMarkerOnMobileLoc();
                break;
            // Redraws the whole track and leaves phone-location mode, so later polls redraw the
            // track.
            case R.id.carLocBtn:
                drawLineWithMarkerOnTrackPoint();
                break;
            // The action bar button registered in onResume and setMenuVisibility.
            case R.id.actonBarTopRightImgV:
                showCommandAlert();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the screen is paused; onResume restarts them.
        MobileLocUtil.getInstance().onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling ends when the screen is left; onStart's new map starts it again once loaded.
        stopRefreshing();
    }

    /**
     * Null, empty or whitespace-only text gives 0.0, and "12.5" gives 12.5. Non-numeric text
     * throws NumberFormatException, which the catch blocks in the drawing methods that call this
     * swallow.
     */
    private double convertStringToDouble(String text) {
        double tempValue = 0;

        if (text != null && !text.trim().isEmpty())
            tempValue = Double.valueOf(text);

        return tempValue;
    }

    private void changeMapView() {
        int mapType;

        // Toggles between normal and satellite; any other saved type switches to normal.
        if (getAppPref().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
            // The address text turns white over satellite imagery and black over the normal map.
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.black));
        }
        // Saved before applying, so the next onMapReady uses the same type.
        getAppPref().setMapType(mapType);
        mGoogleMap.setMapType(mapType);
    }

    private void showCommandAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        VehicleDetailModel.Labels mLabels = VehicleDetailModel.getInstance().response.labels;

        View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.tracking_commond_alert_layout, null, false);
        TextView alertTitle = (TextView) alertView.findViewById(R.id.alertTitle);
        final RadioGroup rdBtnGrp=(RadioGroup)alertView.findViewById(R.id.alertRadioGrp);
        final RadioButton engineOff = (RadioButton) alertView.findViewById(R.id.alertEngineOffBtn);
        final RadioButton engineOn = (RadioButton) alertView.findViewById(R.id.alertEngineOnBtn);
        final RadioButton restart = (RadioButton) alertView.findViewById(R.id.alertRestartBtn);

        engineOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option clears and re-checks the group itself so only the tapped option
                // stays selected; the other two options do the same.
                rdBtnGrp.clearCheck();
                rdBtnGrp.check(view.getId());
            }
        });

        engineOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rdBtnGrp.clearCheck();
                rdBtnGrp.check(view.getId());
            }
        });

        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rdBtnGrp.clearCheck();
                rdBtnGrp.check(view.getId());
            }
        });

        Button submitBtn = (Button) alertView.findViewById(R.id.alertSubmitBtn);
        ImageView crossBtn = (ImageView) alertView.findViewById(R.id.alertCrossBtn);

        // Users allowed to disable vehicles may pick either engine option, and the option opposite
        // to the vehicle's current state is preselected. Other users can only restart.
        if (UserSession.getInstance().getDisableVehicle().equalsIgnoreCase("YES")) {
            engineOff.setEnabled(true);
            engineOn.setEnabled(true);

            // Not disabled ("NO") preselects cutting oil and electricity; any other value
            // preselects restoring it.
            if (mSelectedVehicle.disabled.equalsIgnoreCase("NO")){
                rdBtnGrp.clearCheck();
                rdBtnGrp.check(engineOff.getId());
            }
            else{
                rdBtnGrp.clearCheck();
                rdBtnGrp.check(engineOn.getId());
            }
        } else {
            engineOff.setEnabled(false);
            engineOn.setEnabled(false);
            rdBtnGrp.clearCheck();
            rdBtnGrp.check(restart.getId());
        }

        // Dialog texts come from the server label set, so labels must be loaded before the dialog
        // opens.
        alertTitle.setText(mLabels.optionTitle);
        engineOff.setText(mLabels.cutOilElectricity);
        engineOn.setText(mLabels.restoreOilElectricity);
        restart.setText(mLabels.restart);
        submitBtn.setText(mLabels.submit);

        builder.setView(alertView);
        // The dialog is created before the close and submit listeners because both refer to it.
        final Dialog mDialog = builder.create();
        crossBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.cancel();
                mDialog.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = "";

                boolean isEngineOff = engineOff.isChecked(), isEngineOn = engineOn.isChecked(), isRestart = restart.isChecked();

                // If several options were checked, the later checks win, so restart takes
                // precedence; with none checked an empty action is sent.
                if (isEngineOff)
                    action = "turnOff";
                if (isEngineOn)
                    action = "turnOn";
                if (isRestart)
                    action = "restart";

                mDialog.dismiss();
                mDialog.cancel();
                // The command goes to the selected vehicle's tracker GUID, and the reply is
                // handled by doActionCallback.
                mUserVehicleService.doAction(mSelectedVehicle.TRACKER_GUID, action,
                        new CallBack(CoreTrackingFragment.this, "doActionCallback"), true);
            }
        });

        mDialog.show();
    }

    public void doActionCallback(Object caller, Object model) {
        // The reply is stored in the GeneralModel singleton and its message shown as a toast; a
        // null message is shown as the text "null".
        GeneralModel.getInstance().setModel((GeneralModel) model);
        String message = "" + GeneralModel.getInstance().response.message;
        showToast(message);
    }

    /**
     * Draws a straight red line from the car to the phone and fits the camera to both points. The
     * phone location must be non-null, which setMarkerOnMobileLoc checks before calling this.
     */
    private void drawLineBetweenLoc() {
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(getActivity(), R.color.red));
        options.width(5);
        options.visible(true);

        LatLng carLatLng = new LatLng(convertStringToDouble(mSelectedVehicle.Latitute),
                convertStringToDouble(mSelectedVehicle.Langtitute));

        Location mobileLoc = MobileLocUtil.getInstance().getLastCurrentLocation();
        LatLng mobileLatLng = new LatLng(mobileLoc.getLatitude(), mobileLoc.getLongitude());

        options.add(carLatLng);
        options.add(mobileLatLng);

        mGoogleMap.addPolyline(options);
        // Bounds from just the two endpoints, so the camera frames exactly the line.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(carLatLng);
        builder.include(mobileLatLng);

        LatLngBounds bounds = builder.build();
        int padding = 0; // offset from edges of the map in pixels

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        mGoogleMap.animateCamera(cu);

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        Logger.log("setMenuVisibility");
        if (menuVisible) {
            if (mHandler == null)
                refreshMap();
            ScreenLightUtil.getInstance().keepScreenAlive(getActivity());
            setTopRightButton(R.drawable.ic_car_commond, this);
            setActionBarTitle(VehicleDetailModel.getInstance().response.labels.trackingTitle);
        }
        else {
            setTopRightButtonVisibility(false);
            stopRefreshing();
            ScreenLightUtil.getInstance().clearKeepScreenAlive(getActivity());
        }
    }

    /**
     * Draws the full track and marks the phone-location view as off so later polls keep drawing
     * the track.
     */
    private void drawLineWithMarkerOnTrackPoint(){
        try {
            isMobileLocOn=false;
            PolylineOptions options = new PolylineOptions();
            options.color(ContextCompat.getColor(getActivity(), R.color.red));
            options.width(5);
            options.visible(true);
            // Geodesic segments follow the Earth's curvature between points.
            options.geodesic(true);

            // Every collected point, oldest first, so the polyline grows as polls append points.
            for (VehicleDetailModel.Vehicle mVehicle : VehicleDetailModel.getInstance().response.vehicleDetail) {
                LatLng carLatLng = new LatLng(convertStringToDouble(mVehicle.Latitute),
                        convertStringToDouble(mVehicle.Langtitute));

                options.add(carLatLng);
            }
            // Clearing first removes the previous polyline and markers before the new track and
            // car marker are added.
            mGoogleMap.clear();
            mGoogleMap.addPolyline(options);
            // Adds the car marker at the newest point and zooms onto it with its info window open.
            setMarkerOnCarLoc(true);

            LatLng carLatLng = new LatLng(convertStringToDouble(mSelectedVehicle.Latitute),
                    convertStringToDouble(mSelectedVehicle.Langtitute));

            int listSize = VehicleDetailModel.getInstance().response.vehicleDetail.size();

            Logger.log("list size :: " + listSize);
            // An arrow needs two points: with 5 points it goes from index 3 to index 4, the newest
            // segment.
            if (listSize >= 2) {
                double fromLat = convertStringToDouble(VehicleDetailModel.getInstance().response.vehicleDetail.get(listSize - 2).Latitute);
                double fromLng = convertStringToDouble(VehicleDetailModel.getInstance().response.vehicleDetail.get(listSize - 2).Langtitute);
                double toLat = convertStringToDouble(VehicleDetailModel.getInstance().response.vehicleDetail.get(listSize - 1).Latitute);
                double toLng = convertStringToDouble(VehicleDetailModel.getInstance().response.vehicleDetail.get(listSize - 1).Langtitute);

                LatLng from = new LatLng(fromLat, fromLng);
                LatLng to = new LatLng(toLat, toLng);

                // arrow head on the last segment shows the direction of travel
                MapUtil.drawArrowHead(mGoogleMap, from, to);
            }
        }  catch (Throwable ignore) {
            // Any failure while drawing is swallowed; on an out-of-memory error it also asks the
            // VM to collect garbage.
            if (ignore instanceof OutOfMemoryError) {
                System.gc();
            }
        }
    }
}
