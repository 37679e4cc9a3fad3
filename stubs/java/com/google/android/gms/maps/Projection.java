// Stand-in for Google Play services Maps' Projection: converts between LatLng and map-view pixels with the Web Mercator projection of the current camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /**
     * The whole world is this many dp wide at zoom 0 and doubles with each zoom level.
     */
    static final float WORLD_DP = 256f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mScale;

    /**
     * Only target, zoom and bearing shape the projection here, whereas the Maps Projection also
     * allows for the camera's tilt.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mScale = WORLD_DP * density * Math.pow(2, camera.zoom);
    }

    /**
     * The pixel of the map view that shows the location; the camera target is the view's centre
     * and the camera bearing points up.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        // The shorter way round the world.
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        dx *= mScale;
        double dy = (worldY(location.latitude) - worldY(mCamera.target.latitude)) * mScale;
        double angle = Math.toRadians(-mCamera.bearing);
        double sx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double sy = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(mWidth / 2.0 + sx), (int) Math.round(mHeight / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - mWidth / 2.0;
        double sy = point.y - mHeight / 2.0;
        double angle = Math.toRadians(mCamera.bearing);
        double dx = (sx * Math.cos(angle) - sy * Math.sin(angle)) / mScale;
        double dy = (sx * Math.sin(angle) + sy * Math.cos(angle)) / mScale;
        double x = worldX(mCamera.target.longitude) + dx;
        double y = worldY(mCamera.target.latitude) + dy;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /**
     * Longitude as a fraction of the world's width, 0 at -180 and 1 at +180.
     */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Latitude as a fraction of the world's height, 0 at the top edge and 1 at the bottom.
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
