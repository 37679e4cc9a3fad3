/*
 * Hosts the app's fragments and routes to the first screen on its first resume, using either a
 * notification slug passed in the intent extras or the remembered-login preference. On every start
 * it registers itself as the toolbar back listener and checks the runtime permissions. When any of
 * the six listed permissions is missing, it asks for all of them at once. The result handler
 * gathers the denied ones into a bulleted message and shows a Yes/No dialog, where Yes asks again.
 * The static showConfirmationDialog builds that dialog and reports the tapped button through
 * DialogOptionCallBack.
 */
package com.valvivel.appActivities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.valvivel.appFragments.appBase.AppBaseFragment;
import com.valvivel.appFragments.appBase.AppBranchesFragment;
import com.valvivel.appFragments.appBase.LoginFragment;
import com.valvivel.appFragments.appBase.MainDashBoardFragment;
import com.valvivel.appFragments.coreTracking.alerts.AlertsPagerFragment;
import com.valvivel.appFragments.geoFence.GeoFenceFragment;
import com.valvivel.appFragments.maintenance.TaskNotificationFragment;
import com.valvivel.appInterfaces.ToolbarBackPressListener;
import com.valvivel.appUtils.Constants;
import com.valvivel.appUtils.Logger;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Hosts the app's fragments and decides on its first resume which screen to show, either from
 * notification extras or from the remembered-login flag.
 */
public class MainActivity extends AppBaseActivity implements ToolbarBackPressListener {

    /**
     * Request code that ties onRequestPermissionsResult back to showPermissionsDialog; other codes
     * only reach super.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 14;
    /**
     * Guards onResume so routing happens at most once per instance; onCreate seeds it from whether
     * there is saved state.
     */
    private boolean isRouted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRouted = savedInstanceState != null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Routing runs once per activity instance (restored instances keep their screens), so a
        // resume after a dialog or the settings screen keeps the screen shown.
        if (isRouted) return;
        isRouted = true;
        // When started from SplashActivity, extras are added only if a notification slug exists,
        // so a plain launch arrives with null extras and takes the remembered-login path.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            handleDirectionForNotification(extras);
        } else {
            handleDirection();
        }
    }

    /**
     * The slug is read with getString and used directly, so the extras must hold a String under
     * NOTIFICATION_FOR_KEY. The dashboard is placed first with false, then the screen for alerts,
     * fence or task (compared ignoring case) is placed with true, after that type's stored badge
     * count is reset to an empty string. Any other non-empty slug leaves only the dashboard. The
     * launcher badge is cleared after every non-empty slug, and for alerts also before the screen
     * opens.
     */
    private void handleDirectionForNotification(Bundle aExtras) {
        String notificationFor = aExtras.getString(Constants.NOTIFICATION_FOR_KEY);

        if (!notificationFor.isEmpty()) {
            replaceFragmentByTag(this, MainDashBoardFragment.newInstance(), false);
            if (notificationFor.equalsIgnoreCase("alerts")) {
                AlthurayaTrackingApplication.mPref.setAlertBadgesCount("");
                ShortcutBadger.removeCount(MainActivity.this);
                AppBaseActivity.replaceFragmentByTag(this, AlertsPagerFragment.newInstance(true), true);
            } else if (notificationFor.equalsIgnoreCase("fence")) {
                AlthurayaTrackingApplication.mPref.setGeoFenceBadgesCount("");
                AppBaseActivity.replaceFragmentByTag(this, GeoFenceFragment.newInstance(), true);
            } else if (notificationFor.equalsIgnoreCase("task")) {
                AlthurayaTrackingApplication.mPref.setTaskBadgesCount("");
                AppBaseActivity.replaceFragmentByTag(this, TaskNotificationFragment.newInstance(), true);
            }
            ShortcutBadger.removeCount(MainActivity.this);
        }
    }

    /**
     * Runs on every start, not only the first, so a permission revoked while the app was stopped
     * is asked for again on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppBaseFragment.setToolbarBackListener(this);
        checkNewPermissions();
    }

    /**
     * show the dashboard if the login is remembered, otherwise the branch choice (first screen),
     * which leads to the login screen
     */
    private void handleDirection() {

        boolean isRememberLogin = AlthurayaTrackingApplication.mPref.isRememberLogin();

        if (isRememberLogin) {
            replaceFragmentByTag(this, MainDashBoardFragment.newInstance(), false);
        } else {
            replaceFragmentByTag(this, AppBranchesFragment.newInstance(), false);
        }
    }

    /**
     * Makes a toolbar back tap behave exactly like the system back key by delegating to
     * onBackPressed.
     */
    @Override
    public void onToolbarBackPress() {
        onBackPressed();
    }


    /**
     * Returns true only on API 21 and above when at least one of the six permissions is not
     * granted, after starting the request for all six. Returns false when all are granted, or on
     * older versions, where nothing is checked. The || chain stops at the first missing
     * permission.
     */
    public boolean checkNewPermissions() {
        boolean requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (requiredPermissions) {
            //check if all permissions are granted or not
            if (isPermissionMissing(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || isPermissionMissing(Manifest.permission.INTERNET)
                    || isPermissionMissing(Manifest.permission.ACCESS_WIFI_STATE)
                    || isPermissionMissing(Manifest.permission.ACCESS_NETWORK_STATE)
                    || isPermissionMissing(Manifest.permission.ACCESS_FINE_LOCATION)
                    || isPermissionMissing(Manifest.permission.WAKE_LOCK)) {

                showPermissionsDialog();
            } else {
                requiredPermissions = false;
            }
        }
        return requiredPermissions;
    }

    private boolean isPermissionMissing(String permUri) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, permUri) != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for the same six permissions that checkNewPermissions tests, in one system prompt, and
     * the answer comes back under PERMISSIONS_REQUEST_CODE; the two lists have to be changed
     * together.
     */
    private void showPermissionsDialog() {
        String[] appPermission = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK
        };
        ActivityCompat.requestPermissions(this, appPermission, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        // hands a fragment's own request (e.g. FollowUpFragment's location) on to that fragment
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                boolean isAnyDenied = false;
                // An empty grantResults array means the request was interrupted; that case only
                // logs and shows no dialog.
                if (grantResults.length > 0) {
                    //Initialize the array of denied permissions
                    ArrayList<String> permissionsDeniedList = new ArrayList<>();
                    // Results and permission names line up by index, so each non-granted result
                    // picks out the name at the same position.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isAnyDenied = true;
                            if (permissions.length >= i) {
                                //ad the denied permission to the list
                                permissionsDeniedList.add(permissions[i]);
                            }
                        }
                    }
                    if (isAnyDenied) {
                        String permList = "";
                        String newLine = "\n";
                        // Turns each full name into one bullet line. For example,
                        // android.permission.ACCESS_FINE_LOCATION keeps ACCESS_FINE_LOCATION, the
                        // text after its last dot, then gets a bullet character and
                        // Constants.SPACE in front, each underscore replaced by Constants.SPACE,
                        // and a newline at the end.
                        for (String permOBJ : permissionsDeniedList) {
                            permOBJ = (permOBJ.substring(permOBJ.lastIndexOf(".") + 1, permOBJ.length()));
                            permOBJ = "\u25CF" + Constants.SPACE + permOBJ.replaceAll("_", Constants.SPACE) + newLine;
                            permList = permList + permOBJ;
                        }

                        // No reports -1 and only closes the dialog, so the app carries on with the
                        // denied permissions.
                        showConfirmationDialog(this, "Warring!", "You have denied following permissions: \n\n" +
                                permList + "\nApp might not work properly, please allow these permissions"
                                , new DialogOptionCallBack() {
                                    @Override
                                    public void passClickedPosition(int aPosition) {
                                        if (aPosition == 0) {//only on Yes ask for the permissions again
                                            showPermissionsDialog();
                                        }
                                    }
                                });
                    }
                    break;
                } else {
                    Logger.log("onRequestPermissionsResult permission denied ");
                }
        }
    }

    //call back for custom dialog
    public interface DialogOptionCallBack {
        /**
         * Receives 0 when Yes is tapped and -1 when No is tapped in showConfirmationDialog.
         */
        void passClickedPosition(int aClickIndex);
    }

    /**
     * Builds and shows a two-button dialog on aActivity. Each button first reports its position to
     * aCallBackListener, if one is given, then closes the dialog; with a null listener the buttons
     * only close it.
     */
    public static void showConfirmationDialog(FragmentActivity aActivity, String aHeader, String aMsg
            , final DialogOptionCallBack aCallBackListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);

        builder.setTitle(aHeader);
        builder.setMessage(aMsg);

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aCallBackListener != null) {
                    aCallBackListener.passClickedPosition(-1);
                }
                dialog.cancel();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aCallBackListener != null) {
                    aCallBackListener.passClickedPosition(0);
                }
                dialog.cancel();
                dialog.dismiss();
            }
        });
        Dialog alert = builder.create();
        alert.show();
    }


}
