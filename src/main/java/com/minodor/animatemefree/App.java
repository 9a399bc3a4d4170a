/*
 * Creates one analytics Tracker when the process starts and keeps it in the static tracker field
 * for any code in the app.
 */
package com.minodor.animatemefree;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class App extends Application {

    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
    }
}
