/*
 * Runs EmyDataReceiver's handler directly for each data type, with pages served by TestPages, and
 * checks the notifications it posts, their tap actions, the bulletin tab's text and the alarm it
 * re-arms. handle builds the service, calls onHandleIntent synchronously, then drains the main
 * looper so posted work runs before the notifications are read. The last test drives
 * MyAlarmReceiver at two SDK levels.
 */
package com.ralmelio.pattweatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.feeds.EktaktoFragmentTest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmyDataReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> handle(String dataType) {
        Intent intent = new Intent(app, EmyDataReceiver.class).putExtra("DataType", dataType);
        Robolectric.buildService(EmyDataReceiver.class, intent).create().get().onHandleIntent(intent);
        TestPages.idle();
        // Returns every notification still posted in this test, not only the ones from this call.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void bulletinNotifiesAndReachesTheTab() throws Exception {
        TestPages.serve("/quiet/", "<a href=\"/emy/el/warning/weather_no_warnings_html\">-</a>");
        // EMY_URL is a shared static, so it is pointed at the quiet page here and restored in
        // finally for the other tests.
        MainActivity.EMY_URL = "http://www.hnms.gr/quiet/";
        try {
            // The quiet page holds only the no-warnings link, and in that case no notification is
            // posted.
            assertTrue(handle("Ektakto").isEmpty());
            EktaktoFragmentTest.serveWarnings("Ισχυροί άνεμοι");
            MainActivity.EMY_URL = "http://www.hnms.gr/emy/el/";
            // The bulletin tab is opened first so that the later handle call has a live tab to
            // update.
            MainActivity activity = TestPages.start(null);
            TestPages.showPage(activity, 2);
            TextView text = (TextView) activity.findViewById(R.id.messageEktakto);
            // The tab loads the first warning on its own before the receiver runs.
            assertTrue(TestPages.waitFor(() -> text.getText().toString().contains("Ισχυροί άνεμοι")));
            EktaktoFragmentTest.serveWarnings("Χιονοπτώσεις");
            List<Notification> posted = handle("Ektakto");
            assertEquals(1, posted.size());
            assertEquals("Έκτακτο Δελτίο Σε Ισχύ", title(posted.get(0)));
            assertEquals("OPEN_EKTAKTA", shadowOf(posted.get(0).contentIntent).getSavedIntent().getAction());
            // Once the receiver has handled the second warning, the open tab shows it with the
            // same "Λήψη: " framing that the tab's own load uses.
            assertTrue(text.getText().toString().startsWith("Λήψη: "));
            assertTrue(text.getText().toString().contains("Χιονοπτώσεις"));
        } finally {
            MainActivity.EMY_URL = "http://www.hnms.gr/emy/el/";
        }
    }

    @Test
    public void fireMapNotifiesOnlyWhenTomorrowsMapIsThere() throws Exception {
        // After this, any https request reaches the local server, so the map can be served under a
        // plain path.
        TestPages.routeHttpsHere();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The map's path carries tomorrow's date in yyMMdd form, so the check is for the next
        // day's file.
        String path = "/sites/default/gscp_uploads/" + new SimpleDateFormat("yyMMdd").format(tomorrow.getTime()) + ".jpg";
        // Serving null makes the path answer 404, and with no map there is no notification.
        TestPages.serve(path, (byte[]) null);
        assertTrue(handle("FireMap").isEmpty());
        TestPages.serve(path, new byte[] {1, 2, 3});
        List<Notification> posted = handle("FireMap");
        assertEquals(1, posted.size());
        // The title starts with tomorrow's date as dd/MM.
        assertEquals(new SimpleDateFormat("dd/MM").format(tomorrow.getTime()) + ": Νέος Χάρτης Επικινδ. Πυρκαγιών", title(posted.get(0)));
        assertEquals("OPEN_FIRE", shadowOf(posted.get(0).contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void forecastNotifiesAndReArmsFromThePreference() {
        // commit writes synchronously, so the stored choice is visible by the time the handler
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.REFRESH_TIME_FORECAST_KEY, 1).commit();
        List<Notification> posted = handle("Prog2Day");
        assertEquals("Δελτίο Πρόγνωσης Καιρού", title(posted.get(0)));
        assertEquals("OPEN_PROG2DAY", shadowOf(posted.get(0).contentIntent).getSavedIntent().getAction());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so the null peek afterwards shows
        // that exactly one alarm was set.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("Prog2Day", shadowOf(alarm.operation).getSavedIntent().getStringExtra("DataType"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60000);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmSendsEventFromOreoAndStartsTheServiceBefore() {
        Intent alarm = new Intent().putExtra("DataType", "FireMap");
        new MyAlarmReceiver().onReceive(app, alarm);
        // At the test's default SDK level, the receiver starts no service and logs the "service
        // issue" message instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("service issue"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked at 25 and restored in finally, because it is a static field that other
        // tests read.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            new MyAlarmReceiver().onReceive(app, alarm);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EmyDataReceiver.class.getName(), started.getComponent().getClassName());
        assertEquals("FireMap", started.getStringExtra("DataType"));
    }
}
