// Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): keeps the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        sentHits.add(hit);
    }
}
