/*
 * Wraps a fused location client for one activity at a time behind a single shared instance. The
 * caller sets the optional listeners and then calls initGoogleApiClient, which connects
 * asynchronously. When the connection arrives, onConnected checks for fine or coarse location
 * permission, builds the request, starts updates and marks the helper ready before it notifies the
 * ready listener. onPause and onResume stop and restart updates around the activity lifecycle.
 * getLastCurrentLocation reads the provider's last fix and asks the user to enable location when
 * there is none. The activity, client, request and ready flag are shared across all of these
 * calls.
 */
package com.valvivel.appUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.valvivel.appDataModels.VehicleDetailModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class MobileLocUtil implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private static MobileLocUtil instance = null;

    private GoogleApiClient mGoogleApiClient;


    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FASTEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 10; // 10 meters

    private LocationRequest mLocationRequest;


    /**
     * Set by initGoogleApiClient and used for the permission checks and the no-GPS dialog, so
     * those paths need init to have run first.
     */
    private FragmentActivity mActivity;
    private OnLocationServiceReadyListener mOnLocationServiceReadyListener;
    private OnShowNoGpsListener mOnNoGpsListener;
    /**
     * Becomes true once a permitted connection starts updates; nothing in this class sets it back
     * to false.
     */
    private boolean isReady = false;

    private MobileLocUtil() {
    }


    /**
     * Set this before the connection completes: onReady is called only from onConnected and is not
     * replayed for a listener added later.
     */
    public void setOnLocationServiceReadyListener(OnLocationServiceReadyListener onLocationServiceReadyListener) {
        this.mOnLocationServiceReadyListener = onLocationServiceReadyListener;
    }

    /**
     * When set, this listener replaces the built-in no-GPS dialog in getLastCurrentLocation.
     */
    public void setOnNoGpsListener(OnShowNoGpsListener onNoGpsListener) {
        this.mOnNoGpsListener = onNoGpsListener;
    }

    public static MobileLocUtil getInstance() {
        if (instance == null) {
            instance = new MobileLocUtil();
        }
        return instance;
    }

    /**
     * Builds a new client on each call; any previous one stops its updates and is disconnected.
     * Readiness is reported later through onConnected.
     */
    public void initGoogleApiClient(FragmentActivity fragmentActivity) {

        if (mGoogleApiClient != null) {
            onPause();
            mGoogleApiClient.disconnect();
        }
        mActivity = fragmentActivity;

        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.log("Google Client Api Connected");

        // Either permission is enough. Without both, the method returns quietly: no updates start,
        // isReady keeps its previous value and onReady is not called.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The request must exist before requestLocationUpdates is called here and before
            // onResume reuses it.
            createLocationRequest();

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            isReady = true;
            if (mOnLocationServiceReadyListener != null) {
                mOnLocationServiceReadyListener.onReady();
            }
        }

    }

    /**
     * Only logs; updates are not restarted from here.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.log("Google Client Api onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log("Google Client Api onConnectionFailed");
    }

    /**
     * Incoming fixes are only logged; callers obtain a position through getLastCurrentLocation
     * instead.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.log("onLocationChanged");
    }

    /**
     * Stops the updates, but the client stays connected and isReady stays true. Before the client
     * is connected there are no updates to stop.
     */
    public void onPause() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Starts again the updates that onPause stopped, once the client is connected and ready.
     */
    public void onResume() {
        if (isReady && mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    /**
     * Returns null unless the helper is ready, a location permission is granted and the provider
     * holds a last fix. When there is no fix, the user is prompted through the no-GPS listener or
     * the built-in dialog, and null is still returned.
     */
    public Location getLastCurrentLocation(){
        Location mLastLocation = null;

        if (isReady){
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (mGoogleApiClient != null) {

                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (mLastLocation == null) {
                        if (mOnNoGpsListener != null) {
                            mOnNoGpsListener.showNoGpsAlert();
                        } else {
                            showAlertMessageNoGps();
                        }
                    }
                }

            }

        }


        return mLastLocation;
    }


    /**
     * Built anew on each permitted connection, with its interval, fastest interval and minimum
     * displacement taken from the static fields above.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }


    /**
     * Labels come from the response held by VehicleDetailModel, and concatenating with "" turns a
     * null label into the text "null". The dialog cannot be cancelled by tapping outside it or
     * pressing back: Yes opens the system location settings and No simply cancels.
     */
    private void showAlertMessageNoGps() {
        String gpsTitle = "" + VehicleDetailModel.getInstance().response.labels.gpsOffTitle;
        String gpsMsg = "" + VehicleDetailModel.getInstance().response.labels.gpsOffMsg;
        String yesBtn = "" + VehicleDetailModel.getInstance().response.labels.yes;
        String noBtn = "" + VehicleDetailModel.getInstance().response.labels.no;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(gpsTitle);
        builder.setMessage(gpsMsg).setCancelable(false).setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Called after each permitted connection, once location updates have been requested.
     */
    public interface OnLocationServiceReadyListener {
        void onReady();
    }

    public interface OnShowNoGpsListener {
        void showNoGpsAlert();
    }

}
