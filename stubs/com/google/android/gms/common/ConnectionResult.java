// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the status code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
