/*
 * Keeps one process-wide Google Analytics instance, set in onCreate, and lazily builds a single
 * shared Tracker from the global_tracker XML config.
 */
package com.ralmelio.pattweatherapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    /**
     * Synchronized, so concurrent first calls create only one Tracker; it needs onCreate to have
     * run first.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(this);
    }
}
