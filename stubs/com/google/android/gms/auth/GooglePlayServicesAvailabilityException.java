// Stand-in for Google Play services' sign-in (com.google.android.gms.auth): not Google's code,
// only what the app calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** Sign-in needs Play services to be installed or updated first. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
