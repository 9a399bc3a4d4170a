// Stand-in for the Google Play services push service (GCM): register hands out a registration id
// made from the app package and the sender, kept per app so it stays the same; no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object each call, unlike the library's one shared instance.
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String senderId) throws IOException {
        SharedPreferences store = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = store.getString(senderId, null);
        if (id == null) {
            id = context.getPackageName() + ":" + senderId + ":" + UUID.randomUUID();
            if (!store.edit().putString(senderId, id).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return id;
    }
}
