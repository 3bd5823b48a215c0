/*
 * An IntentService running one job per start, chosen by the DataType extra. The jobs fetch warning
 * text, check whether tomorrow's fire-danger map image exists, or post the forecast notification
 * and reschedule the alarm. Warning text is broadcast locally and notified only when it is neither
 * the no-warnings message nor the connection-problem message. Every notification uses id 0, so
 * each replaces the last, and tapping it opens MainActivity with an action naming the kind. The
 * forecast alarm targets MyAlarmReceiver with DataType Prog2Day.
 */
package com.ralmelio.pattweatherapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EmyDataReceiver extends IntentService {

    public EmyDataReceiver() {
        // The name given to IntentService labels its worker thread.
        super("com.ralmelio.pattweatherapp.fragments.EmyDataReceiver");
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean inRange(int x, int min, int max) {
        return x >= min && x <= max;
    }

    private void broadcastResult() {
        Intent localIntent = new Intent("com.ralmelio.emydatareceiver.data");

        // Runs on the service's worker thread, so a blocking call here holds up queued jobs.
        StringBuilder resultText = MainActivity.parseWarnings(MainActivity.EMY_URL);
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

        localIntent.putExtra("resultCode", Activity.RESULT_OK);
        localIntent.putExtra("resultValue", "Λήψη: " + currentDateTimeString + "\n" + resultText.toString());

        // When no warning is in force or the fetch failed, neither the notification nor the
        // broadcast is sent.
        if (!resultText.toString().contains("Δεν Υπάρχουν \u0384Εκτακτα Δελτία σε ισχύ")
                && !resultText.toString().contains("Πρόβλημα με την σύνδεση")) {

            showNotification(this, "Έκτακτο Δελτίο Σε Ισχύ", "OPEN_EKTAKTA");

            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    public void checkFireMapImage() {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so day 32 of January reads back as February 1.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
        // File names use a two-digit year: yyMMdd.jpg
        String url = "https://www.civilprotection.gr/sites/default/gscp_uploads/" + String.format("%02d", c.get(Calendar.YEAR) % 100) + String.format("%02d", c.get(Calendar.MONTH) + 1) + String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + ".jpg";

        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
            // HEAD asks only whether the image exists, without downloading it.
            huc.setRequestMethod("HEAD");
            huc.setConnectTimeout(30000);
            huc.setReadTimeout(30000);
            System.out.println("Response Code: " + huc.getResponseCode());
            System.out.println("Response Message: " + huc.getResponseMessage());

            // Only status 200 notifies; other statuses and exceptions such as timeouts are printed
            // and dropped.
            if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
                String tomorrowsDate = sdf.format(c.getTime());
                tomorrowsDate = tomorrowsDate + ": Νέος Χάρτης Επικινδ. Πυρκαγιών";
                showNotification(this, tomorrowsDate, "OPEN_FIRE");
            }

        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    public void scheduleAlarm(int schedulePrefValue) {
        Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
        // Request code 2 and the same receiver class as below make this match the alarm set
        // earlier, since extras are ignored when matching, so the cancel removes it.
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);

        // A preference of 0 leaves the alarm cancelled and sets none.
        long nextTime = 0;
        switch (schedulePrefValue) {
            case 0:
                break;
            case 1:
                Calendar cal = Calendar.getInstance();
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                // Hours 0-6 map to 07:00, 7-13 to 14:00, 14-18 to 19:00 and 19 onward to 01:00
                // next day; 15:30 gives 19:00 today.
                if (inRange(hourOfDay, 0, 6)) {
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, 7);
                } else if (inRange(hourOfDay, 7, 13)) {
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, 14);
                } else if (inRange(hourOfDay, 14, 18)) {
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, 19);
                } else if (inRange(hourOfDay, 19, 24)) {
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
                    cal.set(Calendar.HOUR_OF_DAY, 1);
                }
                // Seconds and milliseconds keep their current values.
                cal.set(Calendar.MINUTE, 0);
                nextTime = cal.getTimeInMillis();
        }

        if (schedulePrefValue != 0) {
            Intent alarmIntent = new Intent(getBaseContext(), MyAlarmReceiver.class);
            alarmIntent.putExtra("DataType", "Prog2Day");
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // A one-shot wake-up alarm; the schedule continues only because each Prog2Day run
            // calls this again.
            am.set(AlarmManager.RTC_WAKEUP, nextTime, broadcast);
        }
    }

    public void showNotification(Context context, String title, String action) {
        String strDate = DateFormat.getDateTimeInstance().format(new Date());
        String text = " Ώρα:" + strDate;
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Posts on notification channel "ID".
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ID");
        mBuilder.setSmallIcon(R.drawable.ic_notifications_black_24dp);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(action);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("AlarmManager", "Service running");
        // Unknown DataType values fall through and do nothing.
        switch (intent.getStringExtra("DataType")) {
            case "Ektakto":
                broadcastResult();
                break;
            case "FireMap":
                checkFireMapImage();
                break;
            case "Prog2Day":
                showNotification(this, "Δελτίο Πρόγνωσης Καιρού", "OPEN_PROG2DAY");
                // Defaults to 0 when unset, which cancels without rescheduling.
                int schedulePrefValue = PreferenceManager.getDefaultSharedPreferences(this).getInt(MainActivity.REFRESH_TIME_FORECAST_KEY, 0);
                scheduleAlarm(schedulePrefValue);
                break;
        }
    }
}
