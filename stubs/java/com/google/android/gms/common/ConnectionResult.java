// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect (the stand-in client always connects, so none is made).
package com.google.android.gms.common;

/**
 * Holds no error code or resolution, unlike Play services' ConnectionResult.
 */
public final class ConnectionResult {
}
