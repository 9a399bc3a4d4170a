// Stand-in for the Google Play services analytics tracker: send records each hit (the last
// MAX_HITS are kept in memory); nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final int MAX_HITS = 100;

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        recorded.put("trackingId", trackingId);
        hits.add(recorded);
        if (hits.size() > MAX_HITS) {
            hits.remove(0);
        }
    }
}
