// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): reports the services available unless a test sets another status.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** For tests: the status every later check reports. */
    public static void setStatusForTest(int newStatus) {
        status = newStatus;
    }
}
