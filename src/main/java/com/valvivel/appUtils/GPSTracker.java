/*
 * Tracks the device position through the system LocationManager and keeps the latest fix in
 * mLocation. getLocation checks the location permission, registers this object for network and GPS
 * updates, and seeds mLocation from their last known fixes. onLocationChanged then replaces the
 * stored fix and forwards each update to the listener. The latitude and longitude getters read
 * mLocation, canGetLocation reports the outcome of the last getLocation call, and stopUsingGPS
 * unregisters. showSettingsAlert offers to open the system location settings, using the button
 * labels from the vehicle detail response when it has them.
 */
package com.valvivel.appUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valvivel.appDataModels.VehicleDetailModel;

/**
 * Device position from Android's LocationManager (GPS and network providers). getLocation reads
 * the last known position and registers for updates, which go on to the LocationChangeListener
 * until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates at most every 5 s and only after moving 5 m.
     */
    private static final long MIN_TIME_BW_UPDATES = 5000;
    /**
     * Minimum distance in metres between two updates.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;

    /**
     * Used for the permission checks, the settings dialog and starting the settings screen.
     */
    private FragmentActivity mActivity;
    private LocationManager mLocationManager;
    private LocationChangeListener mLocationChangeListener;
    /**
     * The last fix seen. It is kept across calls and not cleared when a later getLocation finds
     * nothing, so the getters may return an older position.
     */
    private Location mLocation;
    /**
     * Reset at the start of every getLocation and set again only at its end.
     */
    private boolean canGetLocation = false;

    public GPSTracker(FragmentActivity activity) {
        mActivity = activity;
        // May be null when the service is unavailable, so getLocation and stopUsingGPS check it
        // before use.
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationChangeListener(LocationChangeListener listener) {
        mLocationChangeListener = listener;
    }

    /**
     * Either the fine or the coarse permission is enough to ask for updates.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * canGetLocation is true afterwards only when a provider is on, the permission is granted and
     * a position is known; a GPS fix is preferred over the network one.
     */
    public Location getLocation() {
        canGetLocation = false;
        // Without permission nothing is registered, and the previous mLocation (null on the first
        // call) is returned with canGetLocation false.
        if (mLocationManager == null || !hasPermission()) {
            return mLocation;
        }
        try {
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Location lastKnown = null;

            // Network comes first and GPS second, so a GPS last-known fix, when there is one,
            // overwrites the network one in lastKnown.
            if (isNetworkEnabled) {
                // Registering keeps updates coming after getLocation returns; they arrive in
                // onLocationChanged until stopUsingGPS.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (isGPSEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    lastKnown = gpsLocation;
                }
            }
            // A null last-known fix leaves the earlier mLocation in place.
            if (lastKnown != null) {
                mLocation = lastKnown;
            }
            // Example: GPS is on, but there is no fix yet and none from before, so mLocation is
            // null and the result is false, even though updates are now registered and may still
            // arrive.
            canGetLocation = (isGPSEnabled || isNetworkEnabled) && mLocation != null;
        } catch (SecurityException e) {
            Logger.log("GPSTracker permission :: " + e);
        }
        return mLocation;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * Returns 0 while no fix is known.
     */
    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    /**
     * Returns 0 while no fix is known.
     */
    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    /**
     * Location settings prompt; the positive button opens the system location settings and tells
     * the listener, the negative one only closes it.
     */
    public void showSettingsAlert(String title, String msg, final GpsOnSettingListener listener) {
        if (mActivity == null || mActivity.isFinishing()) return;

        String yesBtn = "Settings";
        String noBtn = "Cancel";
        // The labels come from the shared vehicle detail model. The Settings and Cancel defaults
        // stay unless both yes and no are present.
        VehicleDetailModel.Labels labels = VehicleDetailModel.getInstance().response != null
                ? VehicleDetailModel.getInstance().response.labels : null;
        if (labels != null && labels.yes != null && labels.no != null) {
            yesBtn = labels.yes;
            noBtn = labels.no;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The listener hears of the click before the settings screen is started.
                if (listener != null) {
                    listener.onSettingClick();
                }
                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Stops the location updates started by getLocation.
     */
    public void stopUsingGPS() {
        // Unregisters this object from both providers; the stored fix is kept.
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Logger.log("GPSTracker permission :: " + e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix does not erase the stored one, but the listener is still called with it.
        if (location != null) {
            mLocation = location;
        }
        if (mLocationChangeListener != null) {
            mLocationChangeListener.onLocationChange(location);
        }
    }

    /**
     * Provider status and on/off changes are not acted on; a disabled provider is noticed only on
     * the next getLocation.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Receives the location argument of every onLocationChanged call, including a null one.
     */
    public interface LocationChangeListener {
        void onLocationChange(Location location);
    }

    /**
     * Called when the user chooses to open the location settings.
     */
    public interface GpsOnSettingListener {
        void onSettingClick();
    }
}
