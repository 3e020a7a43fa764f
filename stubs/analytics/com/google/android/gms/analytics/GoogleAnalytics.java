// Stand-in for Google Analytics (play-services-analytics), which no package registry serves:
// only the members this project calls. It sends nothing anywhere; its trackers keep what they
// are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Nothing is dispatched, so the period changes nothing.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Nothing is sent anywhere, dry run or not.
     */
    public void setDryRun(boolean dryRun) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
