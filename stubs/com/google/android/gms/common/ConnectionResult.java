// Stand-in for Google Play services' ConnectionResult: the result of a failed connection. The
// GoogleApiClient stand-in connects to device services, which never fails, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
