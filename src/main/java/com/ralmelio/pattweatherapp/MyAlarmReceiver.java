/*
 * Relays an alarm broadcast's DataType extra to an EmyDataReceiver service intent. Below Android O
 * it starts that service; from O onward it starts nothing and instead logs and sends an analytics
 * event through the application's tracker.
 */
package com.ralmelio.pattweatherapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * {@link BroadcastReceiver} for our weather alarm.
 */
public final class MyAlarmReceiver extends BroadcastReceiver {

    public static final String TAG = MyAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
         String extra = intent.getStringExtra("DataType");
        Intent background = new Intent(context, EmyDataReceiver.class);
        background.putExtra("DataType", extra);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Background Service issue");
            // The cast requires the manifest to declare AnalyticsApplication as the application
            // class, or a ClassCastException is thrown.
            AnalyticsApplication application = (AnalyticsApplication)context.getApplicationContext();
            Tracker tracker = application.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("service issue")
                    .setAction("Event")
                    .build());
        }
        else {
            context.startService(background);
        }
    }

}
