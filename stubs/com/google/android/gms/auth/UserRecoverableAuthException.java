// Stand-in for Google Play services' sign-in (com.google.android.gms.auth): not Google's code,
// only what the app calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** A sign-in failure the user can resolve through the activity of getIntent(). */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
