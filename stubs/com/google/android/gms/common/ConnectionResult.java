// Stand-in for the Google Play services class of the same name: the status codes of a Play
// services check; only success is reported here.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
