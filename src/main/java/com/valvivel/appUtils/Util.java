/*
 * Collects stateless helpers for email validation, the Wi-Fi IP address, reverse geocoding, the
 * soft keyboard and clearing notifications. Each helper gets system services from the context it
 * is given and keeps nothing between calls.
 */
package com.valvivel.appUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

    /**
     * Trims the input before matching Android's EMAIL_ADDRESS pattern; a null mail throws inside
     * the try block, so the method returns false instead of failing.
     */
    public static boolean isValidMail(String mail) {
        boolean check = false;
        try {
            String email = mail.trim();
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            check = pattern.matcher(email).matches();
        } catch (Exception e) {
        }
        return check;
    }


    public static String getIPAddress(FragmentActivity act) {
        WifiManager wm = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
        // Formatter turns the integer IPv4 address of the current Wi-Fi connection into dotted
        // text.
        String ip = "" + Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        Logger.log("ip address :: " + ip);
        return ip;
    }


    /**
     * Asks the Geocoder for at most one result and joins its fields in this order: postal code,
     * comma, city, space, state, comma, country. Any failure, including an empty result list or a
     * geocoder error, is swallowed and gives an empty string. A missing field appears as the text
     * null.
     */
    public static String getAddress(FragmentActivity act, double dLatitude, double dLongitude) {
        String address = "";
        try {
            String city = "";
            String state = "";
            String zipcode = "";
            String country = "";

            Geocoder geocoder = new Geocoder(act, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(dLatitude, dLongitude, 1);
            city = "" + addresses.get(0).getLocality();
            state = "" + addresses.get(0).getAdminArea();
            zipcode = "" + addresses.get(0).getPostalCode();
            country = "" + addresses.get(0).getCountryName();

            address = zipcode + ", " + city + " " + state + ", " + country;

        } catch (Exception e) {
        }
        return address;
    }


    /**
     * Uses the field's window token, so the keyboard is hidden for the window that holds this
     * field.
     */
    public static void hideKeyboard(EditText txtSearch) {
        Context context = txtSearch.getContext();
        if (context != null) {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),
                    0);
        }
    }

    public static void showKeyboard(EditText txtSearch) {
        Context context = txtSearch.getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void cancelAllNotifications(FragmentActivity activity) {
        // A null activity makes this a no-op; otherwise cancelAll removes the notifications this
        // app has posted.
        if (activity != null) {
            NotificationManager notifManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancelAll();
        }
    }

}
