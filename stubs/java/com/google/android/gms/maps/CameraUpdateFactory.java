// Stand-in for Google Play services Maps' CameraUpdateFactory: makes the camera moves the app asks for (position, point and zoom, fit to bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                return cameraPosition;
            }
        };
    }

    /**
     * Centres on the point at the zoom level; the bearing stays.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                return new CameraPosition(latLng, zoom, current.bearing);
            }
        };
    }

    /**
     * Fits the bounds inside the map view, keeping padding pixels free on every side, facing
     * north.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                // Before the map view is laid out, mapWidth is the screen's width; Google Maps
                // throws IllegalStateException for this update then.
                return fitBounds(bounds, mapWidth, mapHeight, padding, density);
            }
        };
    }

    /**
     * As newLatLngBounds(bounds, padding), for a map of the given size instead of the view's.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                return fitBounds(bounds, width, height, padding, density);
            }
        };
    }

    private static CameraPosition fitBounds(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            // The box crosses the 180th meridian.
            east += 1;
        }
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);

        double zoom = GoogleMap.MAX_ZOOM;
        double worldPixels = Projection.WORLD_DP * density;
        int freeWidth = width - 2 * padding;
        int freeHeight = height - 2 * padding;
        if (east - west > 0) {
            zoom = Math.min(zoom, log2(freeWidth / ((east - west) * worldPixels)));
        }
        if (bottom - top > 0) {
            zoom = Math.min(zoom, log2(freeHeight / ((bottom - top) * worldPixels)));
        }
        // No room left inside the padding gives NaN or -Infinity: show as much as the map can.
        if (Double.isNaN(zoom) || zoom < GoogleMap.MIN_ZOOM) {
            zoom = GoogleMap.MIN_ZOOM;
        }

        double centreX = (west + east) / 2;
        double centreY = (top + bottom) / 2;
        LatLng centre = new LatLng(Projection.latitudeOf(centreY), Projection.longitudeOf(centreX));
        return new CameraPosition(centre, (float) zoom, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
