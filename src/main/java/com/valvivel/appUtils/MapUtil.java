package com.valvivel.appUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

/**
 * Map drawing helpers.
 */
public class MapUtil {

    /**
     * Side of the square arrow-head bitmap in pixels.
     */
    private static final int ARROW_SIZE = 40;

    /**
     * Puts an arrow head at "to", pointing along the line from "from" to "to". The arrow is drawn
     * pointing north and the marker is rotated by the heading (degrees clockwise from north); flat
     * keeps it aligned with the map when the map rotates.
     */
    public static void drawArrowHead(GoogleMap googleMap, LatLng from, LatLng to) {
        if (googleMap == null || from == null || to == null) return;

        // computeHeading returns -180 to 180 degrees, clockwise from north. From (0,0) to (0,1)
        // gives 90, so the arrow points east.
        float heading = (float) SphericalUtil.computeHeading(from, to);

        // Every call adds a new marker with a new bitmap.
        Marker arrow = googleMap.addMarker(new MarkerOptions()
                .position(to)
                .icon(BitmapDescriptorFactory.fromBitmap(getArrowBitmap()))
                .flat(true)
                .anchor(0.5f, 0.5f));
        arrow.setRotation(heading);
    }

    /**
     * A filled triangle pointing up, in the track's red.
     */
    private static Bitmap getArrowBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(ARROW_SIZE, ARROW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        // With size 40: tip at (20,0), base corners at (40,40) and (0,40), and a notch at (20,28)
        // on the back edge.
        path.moveTo(ARROW_SIZE / 2f, 0);
        path.lineTo(ARROW_SIZE, ARROW_SIZE);
        path.lineTo(ARROW_SIZE / 2f, ARROW_SIZE * 0.7f);
        path.lineTo(0, ARROW_SIZE);
        path.close();
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
