/*
 * Guides the phone's user along a road route to the current position of a selected vehicle and
 * keeps the route and the server-side follow-up session current. Once the map has loaded, the
 * vehicle details are fetched; the first successful reply shows a note and opens the session, and
 * dismissing that note checks location permissions before a directions route is requested from the
 * phone's GPS position to the vehicle. Each OK route replaces the drawn line and end markers,
 * resets step tracking and, when refreshing is on, schedules the next vehicle-detail fetch, which
 * forms a polling loop. GPS updates move a camera turned toward the next step, show and speak each
 * step's instruction as it nears, and re-route when the phone leaves the path. Lifecycle
 * callbacks, ignition notifications and the models reached through getInstance() decide when the
 * session, GPS and refreshing run.
 */
package com.valvivel.appFragments.followUp;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.FollowUpVehicleModel;
import com.valvivel.appDataModels.RouteDirectionModel;
import com.valvivel.appDataModels.VehicleDetailModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appInterfaces.OnFollowUpVehicleIgnitionListener;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.FollowUpService;
import com.valvivel.appServices.UserVehicleService;
import com.valvivel.appUtils.AppDataUtil;
import com.valvivel.appUtils.DialogUtil;
import com.valvivel.appUtils.GPSTracker;
import com.valvivel.appUtils.Logger;
import com.valvivel.appUtils.NotificationUtil.MyFirebaseMessagingService;
import com.valvivel.appUtils.ViewScaler;
import com.valvivel.appUtils.screenDisplayUtil.ScreenLightUtil;
import com.github.library.bubbleview.BubbleTextVew;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FollowUpFragment extends AppBaseFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GPSTracker.LocationChangeListener, View.OnClickListener, OnFollowUpVehicleIgnitionListener, GoogleMap.OnCameraMoveListener {

    /**
     * Tolerance in metres for PolyUtil.isLocationOnPath: a fix farther than 10 m from every
     * segment of the route counts as off the path and starts a re-route.
     */
    private static final double DEFAULT_TOLERANCE = 10;
    /**
     * Distance in metres, as returned by Location.distanceTo, under which the coming step's
     * instruction is shown and spoken; with 100 and 20, an instruction appears 100 m before the
     * step's end point.
     */
    private static int DIST_TO_INST = 100;
    /**
     * Once an instruction is showing, coming within this many metres of the step's end point
     * counts the step as passed and moves to the next one.
     */
    private static int NEAREST_DIST = 20;
    private static final int LOCATION_PERMISSION_CALLBACK = 1001;
    private UserVehicleService mUserVehicleService;
    private FollowUpService mFollowUpService;
    private GoogleMap mGoogleMap;
    private LatLng originLatLng, destLatLng;
    private Marker mStartLocMarker, mEndLocMarker, mCurrentLocMarker;
    private ImageButton mapViewBtn;
    /**
     * Index into the first leg's step list of the step whose end point is approached next;
     * directionCallback sets it back to 0 for every new route.
     */
    private int mComingStepIndex = 0;
    /**
     * isRouteDataLoaded keeps onLocationChange idle until the first route arrives;
     * isInstructionShow makes showing an instruction and advancing past its step alternate, so
     * each step is announced once.
     */
    private boolean isRouteDataLoaded = false, isInstructionShow = false;
    private GPSTracker mGpsTracker;
    /**
     * isReachedDest is set once the last step is passed and is never cleared, so it blocks
     * location handling and the re-fetch in onStart; fromSetting marks a trip to the GPS settings
     * screen so onResume can route again.
     */
    private boolean isReachedDest, fromSetting = false;
    private Handler mRefreshHandler;
    /**
     * firstLoad stays true until the first successful vehicle-detail reply; isStartRefresh says
     * whether a new route should schedule the next refresh; isStopped is true between onStop and
     * onStart and is used to drop late replies.
     */
    private boolean firstLoad = true, isStartRefresh, isStopped;
    private VehicleDetailModel.Vehicle mSelectedVehicle;
    /**
     * Zoom used by the camera that follows the phone; onCameraMove keeps it equal to the map's
     * current zoom, starting from 16.
     */
    private float mCameraZoom = 16;
    private Marker mInstructionMarker;
    private Polyline mRoutePolyline;
    private TextToSpeech mTextToSpeech;

    public static FollowUpFragment newInstance() {

        return new FollowUpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFollowUpService = new FollowUpService(getActivity());
        mGpsTracker = new GPSTracker(getActivity());
        // Location fixes from the tracker arrive in onLocationChange.
        mGpsTracker.setLocationChangeListener(this);
        mUserVehicleService = new UserVehicleService(getActivity());
        // The engine starts asynchronously; textToSpeechInitListener is a field initialiser, so it
        // is already set here and picks the language when the engine reports ready.
        mTextToSpeech = new TextToSpeech(getActivity(), textToSpeechInitListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The speech engine made in onCreate goes with the fragment.
        mTextToSpeech.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow_up, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds mAQuery to the inflated view; initViews, changeMapView and updateBottomInfo look
        // their views up through it.
        mAQuery = new AQuery(getActivity(), view);
        initViews();
        // Only the map fragment is added here; fetching and routing wait for onMapReady and then
        // onMapLoaded.
        initGoogleMap();
    }

    private void initViews() {
        mapViewBtn = (ImageButton) mAQuery.id(R.id.mapViewBtn).getView();
        mapViewBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapViewBtn:
                changeMapView();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Routing could not run while GPS was off, so coming back from the settings screen retries
        // it with a progress indicator.
        if (fromSetting) {
            fromSetting = false;
            findDirection(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        // Ignition notifications reach this screen only while it is started; onStop removes the
        // listener so no dialog is shown while stopped.
        MyFirebaseMessagingService.setOnFollowUpVehicleIgnitionListener(this);
        ScreenLightUtil.getInstance().keepScreenAlive(getActivity());
        setBottomAddressBarVisibility(false);
        setTopRightButtonVisibility(true);
        // Back after onStop: the follow-up session opens again, and the vehicle details are asked
        // for again when their first reply came while stopped, or to renew the route being
        // followed, which brings back GPS and the refresh; both stay off once the destination is
        // reached.
        if (mSelectedVehicle != null)
            startFollowUp();
        if (mGoogleMap != null && (firstLoad || isRouteDataLoaded && !isReachedDest))
            getVehicleDetail(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        MyFirebaseMessagingService.setOnFollowUpVehicleIgnitionListener(null);
        isStopped = true;
        mGpsTracker.stopUsingGPS();
        // Stopping the fragment also ends the server-side follow-up session and the refresh timer,
        // so leaving the screen does not keep polling; onStart starts them again.
        stopFollowUp();
        ScreenLightUtil.getInstance().clearKeepScreenAlive(getActivity());
        stopRefreshing();
    }

    /**
     * Opens a session for the selected vehicle with rowId "0"; it reads mSelectedVehicle, so it is
     * only reached once a vehicle has been loaded. The reply handler is named by the string
     * "startFollowUpCallback", so renaming that method means changing the string too.
     */
    private void startFollowUp() {

        String tracker = mSelectedVehicle.TRACKER_GUID;
        String engine = mSelectedVehicle.ign;
        mFollowUpService.startFollowUpVehicle(tracker, engine, "0", new CallBack(this, "startFollowUpCallback"), false);
    }

    /**
     * Storing the reply in FollowUpVehicleModel is what lets stopFollowUp find the rowID of this
     * session later.
     */
    public void startFollowUpCallback(Object caller, Object model) {

        FollowUpVehicleModel.getInstance().setModel((FollowUpVehicleModel) model);
        // A session that opened after the screen stopped is closed at once.
        if (isStopped)
            stopFollowUp();
    }

    private void stopFollowUp() {

        // The rowID returned when follow-up started is sent back so the same session is closed.
        // Before the vehicle is known no session was opened, and while the start response is
        // still awaited there is no row yet ("0", which would open a new session, or none);
        // startFollowUpCallback closes that session when its response comes.
        String rowId = "" + FollowUpVehicleModel.getInstance().response.data.rowID;
        if (mSelectedVehicle == null || rowId.equals("0") || rowId.equals("null"))
            return;
        // The same service call as startFollowUp, now carrying the stored rowId, closes that
        // session instead of opening one.
        mFollowUpService.startFollowUpVehicle(mSelectedVehicle.TRACKER_GUID, mSelectedVehicle.Engine, rowId, new CallBack(this, "stopFollowUpCallback"), false);
    }

    /**
     * The closing reply replaces the stored model, so a later stopFollowUp reads its rowID instead
     * of the one from the opening reply.
     */
    public void stopFollowUpCallback(Object caller, Object model) {

        FollowUpVehicleModel.getInstance().setModel((FollowUpVehicleModel) model);
    }

    // setup MapFragment in fragmentManager.
    private void initGoogleMap() {
        // The child fragment manager ties the map fragment's lifecycle to this fragment.
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();

        // onMapReady runs once the map object is available; mGoogleMap stays null until then,
        // which onStart checks.
        supportMapFragment.getMapAsync(this);
    }

    // on map Ready callback.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The map type comes from the app preferences, which changeMapView also writes, so the
        // chosen view is used again next time.
        mGoogleMap.setMapType(getAppPref().getMapType());
        mGoogleMap.setOnMapLoadedCallback(this);
        // added this listener for retrieve the currentZoom and set to marker.
        mGoogleMap.setOnCameraMoveListener(this);
    }

    @Override
    public void onMapLoaded() {
        // load vehicle detail.
        getVehicleDetail(true);
    }

    /**
     * progress is true only for the first load from onMapLoaded; onStart and the refresh timer
     * fetch without a progress indicator.
     */
    private void getVehicleDetail(boolean progress) {

        mUserVehicleService.getVehicleDetail(AppDataUtil.getInstance().getTrackerId(), new CallBack(this, "vehicleDetailCallback"), progress);
    }

    public void vehicleDetailCallback(Object caller, Object model) {
        // A reply that comes after onStop is dropped; onStart asks again.
        if (isStopped)
            return;
        VehicleDetailModel.getInstance().setModel((VehicleDetailModel) model);

        // Only response code "2" is handled; any other code changes no state here, so no route is
        // requested and no refresh is scheduled. Concatenating with "" turns a null code into
        // "null" instead of throwing.
        if ((VehicleDetailModel.getInstance().response.code + "").equalsIgnoreCase("2")) {
            // store selected vehicle
            mSelectedVehicle = VehicleDetailModel.getInstance().response.vehicleDetail.get(0);
            // The first successful load shows the intro note and starts the server-side follow-up;
            // later loads, which come from the refresh timer or onStart, only recompute the route to
            // the vehicle's new position.
            if (firstLoad) {
                firstLoad = false;
                showMsgAndFollowUp();
                // Refreshing is armed only when ign is "1"; onChangeIgnition can switch it on or
                // off later.
                isStartRefresh = mSelectedVehicle.ign.equalsIgnoreCase("1");
            } else {
                // Without a progress indicator, so a refresh stays quiet on screen.
                findDirection(false);
            }
        }
    }

    /**
     * The note is shown first and the session is started right away, but routing waits until the
     * note is dismissed, through dialogCancelListener.
     */
    public void showMsgAndFollowUp() {
        String followUpMessage = VehicleDetailModel.getInstance().response.labels.noteForFollowUPPage;
        DialogUtil.getInstance().showMessageAlert(getActivity(), "", followUpMessage, null, dialogCancelListener);
        setActionBarTitle(VehicleDetailModel.getInstance().response.labels.followUPTitle);
        startFollowUp();
    }

    private void findDirection(boolean progress) {

        // A fix is asked for first; canGetLocation then decides between routing and the settings
        // prompt.
        mGpsTracker.getLocation();
        if (mGpsTracker.canGetLocation()) {

            if (mSelectedVehicle != null) {

                // Start making call for Direction of origin and destination
                double carLat = convertStringToDouble(mSelectedVehicle.Latitute);
                // A null or blank coordinate becomes 0 through convertStringToDouble instead of
                // failing.
                double carLng = convertStringToDouble(mSelectedVehicle.Langtitute);

                originLatLng = new LatLng(mGpsTracker.getLatitude(), mGpsTracker.getLongitude());
                destLatLng = new LatLng(carLat, carLng);

                // Request the route from origin to destination
                getDirectionPath(originLatLng, destLatLng, progress);
            }

        } else {
            String title = VehicleDetailModel.getInstance().response.labels.gpsOffTitle;
            String message = VehicleDetailModel.getInstance().response.labels.gpsOffMsg;
            // Choosing the settings button sets fromSetting, so onResume routes again when the
            // user comes back.
            mGpsTracker.showSettingsAlert(title, message, new GPSTracker.GpsOnSettingListener() {
                @Override
                public void onSettingClick() {
                    fromSetting = true;
                }
            });
        }
    }

    // get Direction path of origin to destination.
    public void getDirectionPath(LatLng origin, LatLng dest, boolean progress) {
        // Use this method for Direction with geometry to draw line between points.
        mFollowUpService.getDirection(origin, dest, new CallBack(this, "directionCallback"), progress);
    }

    // direction callback of Directions API of google.
    public void directionCallback(Object caller, Object model) {
        // Storing the reply makes getPointsList and routeArrayList, read by the drawing and step
        // code, refer to this route.
        RouteDirectionModel.getInstance().setModel((RouteDirectionModel) model);

        // Any other status leaves the earlier route drawn and, as nothing posts the next refresh,
        // ends the refresh loop.
        if (("" + RouteDirectionModel.getInstance().status).equalsIgnoreCase("OK")) {
            // A new route (re-route or refresh) is followed from its first step.
            mComingStepIndex = 0;
            isInstructionShow = false;
            removeInstructionMarker();
            drawDirection();
            updateBottomInfo();
            isRouteDataLoaded = true;
            // Refreshing is chained from each successful route result: refresh calls
            // getVehicleDetail, which calls findDirection, which leads back here. This makes the
            // refresh a repeating loop rather than a one-shot. A route that comes after onStop
            // leaves it stopped.
            if (isStartRefresh && !isStopped)
                startRefreshing();
        }
    }

    // draw direction path on map.
    private void drawDirection() {

        // An empty point list draws nothing and leaves the earlier line, camera and markers as
        // they were.
        ArrayList<LatLng> points = RouteDirectionModel.getInstance().getPointsList();
        if (!points.isEmpty()) {

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(points);
            lineOptions.width(10);
            lineOptions.color(ContextCompat.getColor(getActivity(), R.color.map_route_color));
            // the new route replaces the one drawn before.
            if (mRoutePolyline != null)
                mRoutePolyline.remove();
            mRoutePolyline = mGoogleMap.addPolyline(lineOptions);

            // fit map bound to route using bound info.
            // Update camera position to reflect RouteDirection bound.
            int padding = 100; // offset from edges of the map in pixels

            // The camera fit uses the bounds of the first route returned; LatLngBounds takes the
            // southwest corner first, then the northeast.
            double NELat = RouteDirectionModel.getInstance().routeArrayList.get(0).bounds.northeast.lat;
            double NELng = RouteDirectionModel.getInstance().routeArrayList.get(0).bounds.northeast.lng;
            double SWLat = RouteDirectionModel.getInstance().routeArrayList.get(0).bounds.southwest.lat;
            double SWLng = RouteDirectionModel.getInstance().routeArrayList.get(0).bounds.southwest.lng;

            LatLng northeast = new LatLng(NELat, NELng);
            LatLng southwest = new LatLng(SWLat, SWLng);
            LatLngBounds cameraBound = new LatLngBounds(southwest, northeast);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(cameraBound, padding);

            mGoogleMap.animateCamera(cu);

            // add origin and destination marker on direction.
            addMarkerOnPathEnds(points.get(0), points.get(points.size() - 1));
        }
    }

    // add marker on origin and destination location on map.
    private void addMarkerOnPathEnds(LatLng origin, LatLng dest) {

        MarkerOptions originMarkerOptions = new MarkerOptions();
        // Both ends share the blue icon; the phone's own position is shown with the red one.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_blue);
        originMarkerOptions.icon(bitmap);
        originMarkerOptions.position(origin);

        MarkerOptions destMarkerOptions = new MarkerOptions();
        destMarkerOptions.icon(bitmap);
        destMarkerOptions.position(dest);

        // Remove last ones.
        if (mStartLocMarker != null)
            mStartLocMarker.remove();
        if (mEndLocMarker != null)
            mEndLocMarker.remove();

        mStartLocMarker = mGoogleMap.addMarker(originMarkerOptions);
        mEndLocMarker = mGoogleMap.addMarker(destMarkerOptions);
    }

    // convert string to double.
    private double convertStringToDouble(String str) {

        // Null, empty or blank input gives 0; any other text goes to Double.valueOf, so "12.97"
        // gives 12.97 and text that is not a number throws NumberFormatException.
        double tempValue = 0;
        if (str != null && !str.trim().isEmpty()) {

            tempValue = Double.valueOf(str);
        }

        return tempValue;
    }

    @Override
    public void onLocationChange(Location location) {

        // show instruction.
        if (location == null || !isRouteDataLoaded || isReachedDest)
            return;
        // The marker and camera move on every fix, even off the path, before the path check
        // decides between guiding and re-routing.
        LatLng currentLoc = new LatLng(location.getLatitude(), location.getLongitude());
        updateCurrentLocMarker(currentLoc);
        boolean currentLocOnPath = isLocationOnPath(currentLoc);
        // path is not null and location on path then follow the procedure
        if (currentLocOnPath) {
            Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
            currentLocation.setLatitude(currentLoc.latitude);
            currentLocation.setLongitude(currentLoc.longitude);
            Location instructionLocation = getComingLocation();
            // Straight-line distance in metres to the end point of the coming step.
            float distance = currentLocation.distanceTo(instructionLocation);
            // Worked case: at 150 m nothing happens; at 95 m the bubble appears and is spoken
            // once; at a later fix at 18 m the bubble goes and the index moves on. A first fix
            // already under 20 m still only shows the instruction, because that branch comes
            // first.
            if (distance < DIST_TO_INST && !isInstructionShow) {
                isInstructionShow = true;
                LatLng instructionLatLng;
                RouteDirectionModel.Step comingStep = getComingStep();
                instructionLatLng = new LatLng(comingStep.endLocation.lat, comingStep.endLocation.lng);
                String instructions = comingStep.instructions;
                addInstructionMarker(instructionLatLng, instructions);
                speakInstructions(Html.fromHtml(instructions).toString());
            } else if (isInstructionShow && distance < NEAREST_DIST) {
                isInstructionShow = false;
                removeInstructionMarker();
                // Steps of the first leg of the first route; passing the last one marks the
                // destination reached, which stops GPS and refreshing and makes later fixes return
                // early.
                int stepArraySize = RouteDirectionModel.getInstance().routeArrayList.get(0).legsArrayList.get(0).stepArrayList.size();
                if (mComingStepIndex < stepArraySize - 1)
                    mComingStepIndex++;
                else {
                    isReachedDest = true;
                    mGpsTracker.stopUsingGPS();

                    // stop refreshing
                    stopRefreshing();
                }
            }
        } else {
            // Off the path: a new route is requested unless a permission request is in progress;
            // the new route starts again from step 0.
            Logger.log(" you have change your path.");
            // get location permission
            if (!checkPermissions()) {
                findDirection(false);
            }
        }
    }

    // returns true while the location permissions are being requested.
    public boolean checkPermissions() {
        // Returns true, and asks for coarse and fine location, only on LOLLIPOP or newer when
        // either permission is missing; onRequestPermissionsResult then routes once both are
        // granted. Below LOLLIPOP it returns false without checking.
        boolean isRequestPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isRequestPermission = true;
        } else {
            isRequestPermission = false;
        }

        if (isRequestPermission) {
            int permissionCoarseLocation = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionFineLocation = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED ||
                    permissionFineLocation != PackageManager.PERMISSION_GRANTED) {


                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION}
                        , LOCATION_PERMISSION_CALLBACK);
            } else {
                isRequestPermission = false;
            }
        }

        return isRequestPermission;
    }

    // get Coming instruction location
    private Location getComingLocation() {
        // mComingStepIndex must lie inside this list; the reset in directionCallback and the bound
        // check in onLocationChange keep it there.
        ArrayList<RouteDirectionModel.Step> stepArray = RouteDirectionModel.getInstance().routeArrayList.get(0).legsArrayList.get(0).stepArrayList;
        RouteDirectionModel.Step comingStep = stepArray.get(mComingStepIndex);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(comingStep.endLocation.lat);
        location.setLongitude(comingStep.endLocation.lng);

        return location;
    }

    // get Coming instruction step
    private RouteDirectionModel.Step getComingStep() {
        ArrayList<RouteDirectionModel.Step> stepArray = RouteDirectionModel.getInstance().routeArrayList.get(0).legsArrayList.get(0).stepArrayList;
        return stepArray.get(mComingStepIndex);
    }

    /**
     * Any failure while building the bubble is printed and swallowed, so the instruction is still
     * spoken and guiding goes on without the marker.
     */
    private void addInstructionMarker(LatLng instructionLatLng, String instruction) {
        try {
            IconGenerator iconFactory = new IconGenerator(getActivity());
            addCustomMarkerIcon(iconFactory, instruction, instructionLatLng);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void removeInstructionMarker() {
        if (mInstructionMarker != null)
            mInstructionMarker.remove();
    }

    private void addCustomMarkerIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {

        // Inflated without a parent and never attached; it is only drawn into a bitmap for the
        // marker icon.
        View bubbleLayout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_marker_layout, null, false);
        BubbleTextVew bubbleTv = (BubbleTextVew) bubbleLayout.findViewById(R.id.bubbleTv);
        // set icon width
        int width = new ViewScaler(getActivity()).getPixelsFromPercentageOfWidth(40.0f);
        bubbleTv.setWidth(width);
        // Instructions come as HTML, so they are rendered as styled text rather than shown with
        // their tags.
        bubbleTv.setText(Html.fromHtml(text.toString()));

        // anchor(1, 1) puts the icon's bottom-right corner on the step's end point, so the bubble
        // sits above and to the left of it.
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.
                        fromBitmap(createBitmapFromView(bubbleLayout))).
                position(position).
                anchor(1, 1);

        mInstructionMarker = mGoogleMap.addMarker(markerOptions);
    }

    public Bitmap createBitmapFromView(View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The view is given wrap-content parameters and measured and laid out against the display
        // size, so its measured size is known before the bitmap is created.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size, and ARGB_8888 keeps transparency around the bubble
        // shape.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // A single non-granted result marks the request as denied; an empty result array leaves
        // isDenied false.
        boolean isDenied = false;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                }
            }
        }

        switch (requestCode) {

            case LOCATION_PERMISSION_CALLBACK:

                if (!isDenied) {
                    // Routing resumes with a progress indicator once both permissions are granted;
                    // on denial nothing is requested.
                    findDirection(true);
                }

                break;
        }
    }

    private void changeMapView() {
        int mapType;
        // switch between normal and satellite view.
        if (getAppPref().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.black));
        }
        getAppPref().setMapType(mapType);
        mGoogleMap.setMapType(mapType);
    }

    /**
     * Dismissing the intro note is what first starts routing; when a permission request is started
     * instead, onRequestPermissionsResult does the routing.
     */
    private DialogUtil.OnMessageDialogCancelListener dialogCancelListener = new DialogUtil.OnMessageDialogCancelListener() {
        @Override
        public void onDialogCancel() {

            if (!checkPermissions()) {
                findDirection(true);
            }
        }
    };

    // set refresh start.
    private void startRefreshing() {
        // A handler created on the main thread runs refreshRunnable there; stopRefreshing drops it
        // and the next call creates a new one.
        if (mRefreshHandler == null)
            mRefreshHandler = new Handler();
        // refreshInterval is in seconds and is converted to milliseconds; 30, for example, means a
        // delay of 30000 ms. Only one callback is pending: one still waiting is replaced, and the
        // next one comes from directionCallback.
        int intervalTime = mSelectedVehicle.refreshInterval;
        // An interval of 0 posts the fetch at once, so fetches then follow each other as fast as
        // the replies come.
        intervalTime = intervalTime * 1000;
        mRefreshHandler.removeCallbacks(refreshRunnable);
        mRefreshHandler.postDelayed(refreshRunnable, intervalTime);
    }

    // runnable for refresh of data.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("Refreshing");
            // The reply travels through vehicleDetailCallback, findDirection and
            // directionCallback, which posts the next run.
            getVehicleDetail(false);
        }
    };

    // stop refresh.
    private void stopRefreshing() {

        if (mRefreshHandler != null) {
            mRefreshHandler.removeCallbacks(refreshRunnable);
            // Dropping the handler means a later startRefreshing starts with a fresh handler and
            // nothing pending.
            mRefreshHandler = null;
        }
    }

    // check lat lng is on path or not.
    private boolean isLocationOnPath(LatLng latLng) {

        // Returns false when there are no route points, which onLocationChange treats as off the
        // path.
        boolean isLocationOnPath = false;
        ArrayList<LatLng> points = RouteDirectionModel.getInstance().getPointsList();
        if (latLng != null && points != null && !points.isEmpty())
            isLocationOnPath = PolyUtil.isLocationOnPath(new LatLng(latLng.latitude, latLng.longitude), points, true, DEFAULT_TOLERANCE);

        return isLocationOnPath;
    }

    // update current location marker.
    private void updateCurrentLocMarker(LatLng latLng) {

        if (latLng != null) {
            if (mCurrentLocMarker != null)
                mCurrentLocMarker.remove();

            // Reads the coming step, so it needs a loaded route; onLocationChange calls this only
            // after isRouteDataLoaded is set.
            Location upComingLoc = getComingLocation();
            LatLng currentLatLng = new LatLng(latLng.latitude, latLng.longitude);
            LatLng upComingLatLng = new LatLng(upComingLoc.getLatitude(), upComingLoc.getLongitude());
            // Heading in degrees from the phone to the coming step's end point; used as the camera
            // bearing, it turns the map so that point lies ahead.
            Double heading = SphericalUtil.computeHeading(currentLatLng, upComingLatLng);

            MarkerOptions currentMarkerOptions = new MarkerOptions();
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
            currentMarkerOptions.icon(bitmap);
            currentMarkerOptions.position(currentLatLng);
            mCurrentLocMarker = mGoogleMap.addMarker(currentMarkerOptions);

            //  Add camera following current location.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).bearing(heading.floatValue()).zoom(mCameraZoom).build();
            // A 5 ms animation is close to a jump; the zoom from mCameraZoom keeps whatever zoom
            // the user or the last camera move left.
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 5, null);
        } else {
            Logger.log("Your current location is null.");
        }
    }

    @Override
    public void onChangeIgnition(String vehicleId, boolean isOn) {
        // Here get ignition change callback.
        try {
            // Notifications for the user's other vehicles are not for this screen.
            if (!mSelectedVehicle.TRACKER_GUID.equalsIgnoreCase(vehicleId))
                return;
            if (isOn) {
                String message = VehicleDetailModel.getInstance().response.labels.IgnTurnedON;
                showOnOffAlert(message, true);
            } else {
                String message = VehicleDetailModel.getInstance().response.labels.IgnTurnedOFF;
                showOnOffAlert(message, false);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void showOnOffAlert(final String message, final boolean isRefresh) {

        // runOnUiThread runs the dialog code at once on the UI thread and posts it there from any
        // other thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.getInstance().showMessageAlert(getActivity(), "", message, null, new DialogUtil.OnMessageDialogCancelListener() {
                    @Override
                    public void onDialogCancel() {
                        // On dismissal, ignition on arms and starts refreshing and off disarms and
                        // stops it; startRefreshing reads the vehicle's refreshInterval.
                        if (isRefresh) {
                            isStartRefresh = true;
                            startRefreshing();
                        } else {
                            isStartRefresh = false;
                            stopRefreshing();
                        }
                    }
                });
            }
        });

    }

    /**
     * Retrieves the current map zoom level
     */
    @Override
    public void onCameraMove() {
        // onCameraMove also fires during animations, so the zoom chosen by the route's bounds fit
        // is stored here too.
        CameraPosition mCamera = mGoogleMap.getCameraPosition();
        // Check if the zoom level has changed
        if (mCamera.zoom != mCameraZoom) {
            mCameraZoom = mCamera.zoom;
        }
    }

    TextToSpeech.OnInitListener textToSpeechInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // Any status other than ERROR counts as ready, and the voice is set to UK English.
            if (status != TextToSpeech.ERROR) {
                mTextToSpeech.setLanguage(Locale.UK);
            } else {
                Logger.log("Something went wrong while initializing TextToSpeech.");
            }
        }
    };

    private void speakInstructions(String instructions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH makes a new instruction cut off any that is still being spoken; newer
            // APIs take an utterance id string, older ones a parameter map.
            String uniqueId = "" + this.hashCode();
            mTextToSpeech.speak(instructions, TextToSpeech.QUEUE_FLUSH, null, uniqueId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
            mTextToSpeech.speak(instructions, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    private void updateBottomInfo() {
        // Distance and duration come from the first leg of the first route and are shown as their
        // text fields after a bold label; a null model leaves the earlier text in place.
        RouteDirectionModel.Distance distanceModel = RouteDirectionModel.getInstance().routeArrayList.get(0).legsArrayList.get(0).distance;
        RouteDirectionModel.Duration durationModel = RouteDirectionModel.getInstance().routeArrayList.get(0).legsArrayList.get(0).duration;

        // The info bar is shown from the first OK route on.
        mAQuery.id(R.id.llFollowUpInfo).visible();
        if (distanceModel != null)
            mAQuery.id(R.id.tvFollowUpDistance).text(Html.fromHtml("<b> Distance: </b> " + distanceModel.text));
        if (durationModel != null)
            mAQuery.id(R.id.tvFollowUpTime).text(Html.fromHtml("<b> Duration: </b> " + durationModel.text));
    }
}
