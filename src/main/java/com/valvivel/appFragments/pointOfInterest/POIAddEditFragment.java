/*
 * Lets the user add a new point of interest or edit an existing one on a Google map, then sends it
 * to the server. An empty id from newInstance selects add mode: the id becomes "0" and isEdit
 * becomes false. Otherwise the screen edits that id. Control runs from onViewCreated to
 * initGoogleMap, then onMapReady, then the map-loaded callback, then the server load, and finally
 * poiLoadAddCallback, which either draws the saved marker and circle or starts device location. A
 * long press or marker tap opens PoiEditDialogFragment, which reports back through this fragment's
 * listener methods. The screen shares state through the EditPOIModel and MobileLocUtil singletons
 * and the dialog's static listener.
 */
package com.valvivel.appFragments.pointOfInterest;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.valvivel.R;
import com.valvivel.appDataModels.EditPOIModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appServices.CallBack;
import com.valvivel.appServices.PointOfInterestService;
import com.valvivel.appUtils.MobileLocUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

public class POIAddEditFragment extends AppBaseFragment
        implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        PoiEditDialogFragment.PoiDialogListener, MobileLocUtil.OnShowNoGpsListener, MobileLocUtil.OnLocationServiceReadyListener {

    private GoogleMap mGoogleMap;
    private EditPOIModel.Labels mLabels;
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String POI_ID_KEY = "poi_id_key";
    private PointOfInterestService mPOIService;
    private String mPoiID;
    /**
     * Stays true unless onCreate sees an empty id. It picks the server call's meaning, whether the
     * location button shows, and whether location updates are paused in onPause and started
     * again in onResume.
     */
    private boolean isEdit = true;

    /**
     * Passing "" puts the screen in add mode. Any other string is the id to load and update. The
     * string must not be null, because onCreate calls isEmpty on it.
     */
    public static POIAddEditFragment newInstance(String poiID) {
        POIAddEditFragment fragment = new POIAddEditFragment();
        Bundle args = new Bundle();
        args.putString(POI_ID_KEY, poiID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPOIService = new PointOfInterestService(getActivity());
        mPoiID = getArguments().getString(POI_ID_KEY);
        if (mPoiID.isEmpty()) {
            // "0" is sent to the server as the id in add mode, both when loading and when saving.
            mPoiID = "0";
            isEdit = false;
        }
        // The listener is static, so the dialog reports to whichever fragment registered most
        // recently.
        PoiEditDialogFragment.setPoiDialogListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poiadd_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAQuery = new AQuery(getActivity(), view);

        mAQuery.id(R.id.mapViewBtn).clicked(this);
        mAQuery.id(R.id.mobileLocBtn).clicked(this);
        // The device-location button is only offered in add mode, where MobileLocUtil is started.
        if (isEdit) mAQuery.id(R.id.mobileLocBtn).gone();
        else mAQuery.id(R.id.mobileLocBtn).visible();
        initGoogleMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isEdit) MobileLocUtil.getInstance().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the dialog's static selection map each time this screen pauses.
        if (PoiEditDialogFragment.mSelectedDataMap != null) PoiEditDialogFragment.mSelectedDataMap = null;
        if (!isEdit) MobileLocUtil.getInstance().onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog listener is static and the location listeners live in a singleton, so they
        // are let go here; else they would still call this screen once it is gone.
        PoiEditDialogFragment.setPoiDialogListener(null);
        if (!isEdit) {
            MobileLocUtil.getInstance().setOnLocationServiceReadyListener(null);
            MobileLocUtil.getInstance().setOnNoGpsListener(null);
        }
    }

    /**
     * The map lives in a child fragment placed in mapContainer. getMapAsync later calls onMapReady
     * with the map.
     */
    private void initGoogleMap() {
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.mapContainer, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(getAppPref().getMapType());
        mGoogleMap.setOnMapLongClickListener(this);
        mGoogleMap.setOnMarkerClickListener(this);
        // The server load waits until the map has loaded. Its callback may fit the camera to
        // bounds, which needs a map that has been laid out.
        mGoogleMap.setOnMapLoadedCallback(mapLoadedCallback);
    }

    private GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            getLoadAddPoi();
        }
    };

    private void getLoadAddPoi() {
        mPOIService.getLoadAddPOI(mPoiID, new CallBack(this, "poiLoadAddCallback"), true);
    }

    /**
     * CallBack is given this method's name as a string, so the name must stay in step with
     * getLoadAddPoi. Code "2" means the point's data is usable. Any other code shows the server's
     * message. Code "2" or "3" still brings labels.
     */
    public void poiLoadAddCallback(Object caller, Object model) {
        EditPOIModel.getInstance().setModel((EditPOIModel) model);

        // Appending "" turns a null code into "null" rather than throwing, so it matches neither
        // "2" nor "3".
        String code = EditPOIModel.getInstance().response.code + "";
        if (code.equalsIgnoreCase("2")) {
            if (isEdit) {
                String latStr = EditPOIModel.getInstance().response.data.Lat + "";
                String lngStr = EditPOIModel.getInstance().response.data.Lng + "";
                String radiusStr = EditPOIModel.getInstance().response.data.radiusInMeter + "";
                // A missing radius becomes "null" after concatenation and falls back to 5 metres.
                // For example, radiusInMeter null gives "null", then "5", then 5.0.
                if (radiusStr.equalsIgnoreCase("null") || radiusStr.isEmpty()) radiusStr = "5";
                Double radius = Double.valueOf(radiusStr);

                // A marker is drawn only when both coordinates are present. Otherwise the map
                // keeps its default view.
                if (!latStr.equalsIgnoreCase("null") && !lngStr.equalsIgnoreCase("null") && !latStr.isEmpty() && !lngStr.isEmpty()) {
                    Double lat = Double.valueOf(latStr);
                    Double lng = Double.valueOf(lngStr);
                    LatLng markerLoc = new LatLng(lat, lng);
                    addMarkerOnMap(markerLoc, radius);
                }
            } else {
                // Add mode starts the location client. Its listeners then call onReady, which
                // moves the camera, or showNoGpsAlert.
                MobileLocUtil.getInstance().initGoogleApiClient(getActivity());
                MobileLocUtil.getInstance().setOnLocationServiceReadyListener(this);
                MobileLocUtil.getInstance().setOnNoGpsListener(this);
            }
        } else showToast(EditPOIModel.getInstance().response.message);

        if (code.equalsIgnoreCase("2") || code.equalsIgnoreCase("3")) {
            // mLabels is set in the same code-"2" reply that registers the no-GPS listener, so it
            // is never null when that alert is built.
            mLabels = EditPOIModel.getInstance().response.labels;
            setActionBarTitle(mLabels.pageTitle);

            mAQuery.id(R.id.poiDescTv).text(mLabels.detailText);
        }
    }

    private void addMarkerOnMap(LatLng latLng, Double radius) {
        // Clearing first leaves a single marker and circle on the map after each redraw.
        mGoogleMap.clear();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));
        markerOptions.position(latLng);
        mGoogleMap.addMarker(markerOptions);
        drawCircleOnMap(latLng, radius);
    }

    private void drawCircleOnMap(LatLng latLng, Double radius) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(radius);
        circleOptions.strokeColor(ContextCompat.getColor(getActivity(), R.color.map_route_color));
        circleOptions.fillColor(ContextCompat.getColor(getActivity(), R.color.circle_color));
        mGoogleMap.addCircle(circleOptions);

        // Pixels left between the fitted circle bounds and the map's edges.
        int padding = 100;

        LatLngBounds circleBound = boundsCircle(latLng, radius);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(circleBound, padding);
        mGoogleMap.animateCamera(cu);
    }

    /**
     * Method to get the bounds of a circle
     */
    public LatLngBounds boundsCircle(LatLng center, double radius) {
        // Offsets of radius times √2 at headings 225° and 45° reach the corners of the square
        // around the circle. For a 5 m radius, each corner is about 7.07 m away along the
        // diagonal, which gives a square about 10 m wide.
        LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 225);
        LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 45);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // The dialog gets the pressed point and the mode. Its results return through
        // onCancelDialog or onSavePoi.
        PoiEditDialogFragment poiDialog = PoiEditDialogFragment.newInstance(latLng, isEdit);
        poiDialog.show(getFragmentManager(), "poi_dialog.");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mapViewBtn:
                changeMapView();
                break;

            case R.id.mobileLocBtn:
                // Taps are ignored until MobileLocUtil reports it is ready.
                if (MobileLocUtil.getInstance().isReady()) gotoMyLocation();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        PoiEditDialogFragment poiDialog = PoiEditDialogFragment.newInstance(marker.getPosition(), isEdit);
        poiDialog.show(getFragmentManager(), "poi_dialog.");
        // Returning true consumes the tap, so the map skips its default camera move and info
        // window.
        return true;
    }

    private void changeMapView() {
        int mapType;
        // The saved preference, not the live map, decides the toggle. Address text turns white on
        // satellite imagery and black on the normal map. A map not ready yet takes the preference
        // in onMapReady.
        if (getAppPref().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            mAQuery.id(R.id.mapAddressTv).textColor(ContextCompat.getColor(getActivity(), R.color.black));
        }
        getAppPref().setMapType(mapType);
        if (mGoogleMap != null) mGoogleMap.setMapType(mapType);
    }

    @Override
    public void onCloseDialog() {

    }

    @Override
    public void onCancelDialog(LatLng latLng, double radius) {
        // On cancel, the marker and circle are redrawn at the point and radius the dialog returns.
        addMarkerOnMap(latLng, radius);
    }

    @Override
    public void onSavePoi(String poiTypeId, String poiName, String poiDesc, String lat, String lng, String poiRadius, String keyword) {
        // mPoiID is "0" in add mode, so the same call serves both adding and editing.
        mPOIService.updatePOI(poiTypeId, poiName, poiDesc, lat, lng, poiRadius, keyword,
                mPoiID, new CallBack(this, "updatePoiCallback"), true
        );
    }

    public void updatePoiCallback(Object caller, Object model) {
        GeneralModel.getInstance().setModel((GeneralModel) model);
        // On code "2", the screen pops back to the previous one. Otherwise it shows the server
        // message.
        if ((GeneralModel.getInstance().response.code + "").equalsIgnoreCase("2")) popupBack();
        else showToast(GeneralModel.getInstance().response.message);
    }

    @Override
    public void onReady() {
        // Runs when MobileLocUtil's location service becomes ready, which only happens in add
        // mode.
        gotoMyLocation();
    }

    private void gotoMyLocation() {
        // With no known location or no map yet, this does nothing. The button checks isReady first.
        Location location = MobileLocUtil.getInstance().getLastCurrentLocation();
        if (location != null && mGoogleMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Zoom 16 centres closely on the device's last known position.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16f).build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void showNoGpsAlert() {
        showAlertMessageNoGps();
    }

    private void showAlertMessageNoGps() {
        // Appending "" shows "null" rather than throwing if a label is missing.
        String title = mLabels.gpsOffTitle + "";
        String message = mLabels.gpsOffMsg + "";
        String yes = "Yes";
        String no = "No";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Yes opens the system location settings. The No button only closes the
                        // dialog.
                        getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
