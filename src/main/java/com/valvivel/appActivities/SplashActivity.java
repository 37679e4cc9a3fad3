/*
 * Shows the splash layout with its logo and loading image sized through ViewScaler, then after a
 * three-second delay opens MainActivity and finishes. A notification slug in the launch extras is
 * forwarded to MainActivity, which uses it to pick the first screen. The pending start is removed
 * on stop, back and finish and posted again on restart, so the delay counts from each time the
 * splash becomes visible again.
 */
package com.valvivel.appActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvivel.R;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.NotificationUtil.MyFirebaseMessagingService.NotificationSlugs;
import com.valvivel.appUtils.ViewScaler;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds for postDelayed, so 3000 is three seconds.
     */
    private static final int DELAY_TIME = 3000;

    private Handler mSplashTimeOutHandler = new Handler();
    private ImageView logoImgV;
    private ImageView loadingImgV;
    private ViewScaler mViewScaler;

    /**
     * Forwards the slug under Constants.NOTIFICATION_FOR_KEY only when it is non-empty, so a plain
     * launch gives MainActivity no extras and it falls back to the remembered-login choice. The
     * launcher badge is cleared only on the notification path.
     */
    private Runnable splashRunnable = new Runnable() {
        public void run() {

            String notificationFor = getNotificationExtra();

            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);

            if (!notificationFor.isEmpty()) {
                mainIntent.putExtra(Constants.NOTIFICATION_FOR_KEY, notificationFor);
                ShortcutBadger.removeCount(SplashActivity.this);
            }

            // Records in the preferences, before MainActivity starts, that it is being opened from
            // the splash.
            AlthurayaTrackingApplication.mPref.setMainActivityDirection(Constants.FROM_SPLASH);
            SplashActivity.this.startActivity(mainIntent);
            SplashActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_splash);
        mSplashTimeOutHandler.postDelayed(splashRunnable, DELAY_TIME);

        /** Adjusting the UI in respect to different Screen Dimension */
        mViewScaler = new ViewScaler(SplashActivity.this);
        logoImgV = (ImageView) findViewById(R.id.logoImgV);
        loadingImgV = (ImageView) findViewById(R.id.splashLoadingImgV);

        RelativeLayout.LayoutParams logoParam = (RelativeLayout.LayoutParams) logoImgV.getLayoutParams();
        RelativeLayout.LayoutParams loadingParam = (RelativeLayout.LayoutParams) loadingImgV.getLayoutParams();

        // The logo asks ViewScaler for 70 of width and 25 of height, the loading image for 20 and
        // 10; the params must be set back on each view for the new sizes to apply.
        int logoWidth = mViewScaler.getPixelsFromPercentageOfWidth(70.0f);
        int logoHeight = mViewScaler.getPixelsFromPercentageOfHeight(25.0f);
        int loadingWidth = mViewScaler.getPixelsFromPercentageOfWidth(20.0f);
        int loadingHeight = mViewScaler.getPixelsFromPercentageOfHeight(10.0f);

        logoParam.width = logoWidth;
        logoParam.height = logoHeight;
        loadingParam.width = loadingWidth;
        loadingParam.height = loadingHeight;

        logoImgV.setLayoutParams(logoParam);
        loadingImgV.setLayoutParams(loadingParam);
    }

    /**
     * Returns an empty string when there are no extras or no slug key, so callers test isEmpty
     * rather than null.
     */
    private String getNotificationExtra() {
        String notificationFor = "";
        Bundle extras = getIntent().getExtras();
        // Reads the push data key NotificationSlugs.NOTIFICATION_FOR, and converts any type of
        // value with toString.
        if (extras != null && extras.containsKey(NotificationSlugs.NOTIFICATION_FOR)) {
            notificationFor = extras.get(NotificationSlugs.NOTIFICATION_FOR).toString();
        }
        return notificationFor;
    }

    @Override
    public void finish() {
        super.finish();
        removeScreenHandler();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the delay starts again when the splash is shown again after onStop removed it
        mSplashTimeOutHandler.postDelayed(splashRunnable, DELAY_TIME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // leaving the splash (home, rotation) must not open MainActivity later
        removeScreenHandler();
    }

    @Override
    public void onBackPressed() {
        removeScreenHandler();
        super.onBackPressed();
    }

    /**
     * remove the pending {@link #splashRunnable} from {@link #mSplashTimeOutHandler}
     */
    private void removeScreenHandler() {
        try {
            mSplashTimeOutHandler.removeCallbacks(splashRunnable);
        } catch (NullPointerException ignore) {

        } catch (Exception ex) {

        }
    }
}
