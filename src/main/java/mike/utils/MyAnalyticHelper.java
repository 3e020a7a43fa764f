/*
 * Sends analytics events on the tracker that the application owns; application must be an
 * LnwApplication because doTrack casts it, and label, action and category go into one event hit.
 */
package mike.utils;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;

import lnw.lnwshoplib.LnwApplication;

public class MyAnalyticHelper {
    /**
     * Sends an event on the application's tracker.
     */
    public static void doTrack(String label, String action, String category, Application application) {
        ((LnwApplication) application).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
