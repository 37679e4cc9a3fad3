// Stand-in for Google Play services Maps' BitmapDescriptor: names a marker image, either a drawable resource id or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * The drawable resource id, or 0 when the image is a bitmap.
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * The bitmap, or null when the image is a resource.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
