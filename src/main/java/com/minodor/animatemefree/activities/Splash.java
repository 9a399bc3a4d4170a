/*
 * Shows the splash layout and then moves on to Main with a fade transition, closing itself. The
 * move is posted to a Handler with SPLASH_HIDE_DELAY milliseconds, so it runs after onCreate
 * returns.
 */
package com.minodor.animatemefree.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.minodor.animatemefree.R;

public class Splash extends AppCompatActivity {

    /**
     * With 0 the hide still goes through the message queue instead of running inside onCreate.
     */
    public static final int SPLASH_HIDE_DELAY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();

            uri.getEncodedSchemeSpecificPart();

        }


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        };

        Handler h = new Handler();
        h.postDelayed(runnable, SPLASH_HIDE_DELAY);
    }

    private void hideSplash() {
        Intent action = new Intent(this, Main.class);
        // Sets the fade animations right after starting Main, and finish removes the splash so
        // Back does not return to it.
        startActivity(action);
        overridePendingTransition(R.transition.main_fade_in, R.transition.splash_fade_out);
        finish();

    }
}
