// Stand-in for Google Analytics (play-services-analytics is not served): hands out Trackers that
// log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration; this stand-in reads nothing from it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
