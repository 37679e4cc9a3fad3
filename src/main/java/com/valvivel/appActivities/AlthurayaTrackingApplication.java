package com.valvivel.appActivities;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valvivel.appUtils.AppPreferences;

/**
 * Application class: creates the shared preferences used app-wide (mPref) and hands out one
 * Volley image loader, built on first use.
 */
public class AlthurayaTrackingApplication extends Application {

    /**
     * Set in onCreate, before any activity or service of the app runs.
     */
    public static AppPreferences mPref;

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static AlthurayaTrackingApplication mInstance;

    /**
     * Number of downloaded images kept in memory.
     */
    private static final int IMAGE_CACHE_SIZE = 20;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPref = new AppPreferences(this);
    }

    public static AlthurayaTrackingApplication getInstance() {
        return mInstance;
    }

    /**
     * Queue and loader are created on the first call and reused afterwards.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            if (mRequestQueue == null) {
                // The queue is built with the application context, so it does not hold on to any
                // activity.
                mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            // The cache is bounded by entry count, not bytes: LruCache's default sizeOf counts
            // each bitmap as 1, so at most 20 bitmaps stay in memory whatever their pixel size.
            mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(IMAGE_CACHE_SIZE));
        }
        return mImageLoader;
    }

    /**
     * In-memory image cache for the loader, keeping the most recently used bitmaps.
     */
    private static class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        public LruBitmapCache(int maxEntries) {
            super(maxEntries);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
