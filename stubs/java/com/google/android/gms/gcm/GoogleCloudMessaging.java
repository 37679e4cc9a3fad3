// Stand-in for Google Play services' GoogleCloudMessaging: an empty class, as the app only declares a field of this type.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
