package com.google.android.gms.common;

/**
 * Stand-in of Google Play services' ConnectionResult (a sign-in service, not part of this project).
 */
public class ConnectionResult {
}
