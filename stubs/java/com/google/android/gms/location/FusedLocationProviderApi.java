// Stand-in for Google Play services' FusedLocationProviderApi: hands on to Android's LocationManager (GPS and network providers), whose fixes a Robolectric run sets with ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    /**
     * The Android listener registered for each fused listener, so removeLocationUpdates can undo
     * it.
     */
    private final Map<LocationListener, android.location.LocationListener> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest fix the GPS and network providers know, or null when neither has one. Needs a
     * location permission, as Android's LocationManager does.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getLocationManager(client);
        Location best = null;
        for (String provider : getProviders(manager, LocationRequest.PRIORITY_HIGH_ACCURACY)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Updates come on the main thread from the GPS provider (high accuracy only) and the network
     * provider. A listener already registered is registered again with the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = getLocationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Asks Android for fixes at the shorter of the two intervals, so updates may come that
        // often; Play services aims at the interval.
        long minTime = Math.min(request.getInterval(), request.getFastestInterval());
        for (String provider : getProviders(manager, request.getPriority())) {
            // This stub always uses the main looper, while Play services delivers on the calling
            // thread's looper.
            manager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(), forwarder,
                    Looper.getMainLooper());
        }
        mRegistrations.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = mRegistrations.remove(listener);
        if (forwarder != null) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(forwarder);
        }
    }

    private LocationManager getLocationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> getProviders(LocationManager manager, int priority) {
        List<String> providers = new ArrayList<>();
        List<String> known = manager.getAllProviders();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && known.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (known.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }
}
