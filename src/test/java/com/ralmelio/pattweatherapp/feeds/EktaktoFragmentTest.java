/*
 * Checks the warnings page (index 2 of MainActivity's pager) against pages that TestPages serves.
 * It covers the tab's fetched text, the three outcomes of MainActivity.parseWarnings (warnings
 * found, a no-warnings link met first, no connection) and the alarm set by the refresh dialog. The
 * @Before method serves both index pages before every test, so each test starts from the same
 * content. serveWarnings is public and static so it can rebuild the warnings page with other panel
 * text.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.MyAlarmReceiver;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EktaktoFragmentTest {

    /** Serves a bulletins index with a warnings link and its page of two panels. */
    public static void serveWarnings(String panelText) throws Exception {
        // The unrelated link comes first, so parseWarnings must pass over links that are not
        // warning links. The page title becomes the first line of its result: the parse test
        // expects "ΕΜΥ" followed by a blank line.
        TestPages.serve("/emy/el/", "<html><head><title>ΕΜΥ</title></head><body><a href=\"/emy/el/other\">x</a>"
                + "<a href=\"/emy/el/warning/weather_warnings_html\">Δελτία</a></body></html>");
        // The <b> tag must be stripped and each panel put on its own line, because the expected
        // text is "Δελτίο 1 ..." and then "\nΔελτίο 2 Καταιγίδες".
        TestPages.serve("/emy/el/warning/weather_warnings_html", "<div class=\"panel\"><b>Δελτίο 1</b> " + panelText
                + "</div><div class=\"panel\">Δελτίο 2 Καταιγίδες</div>");
    }

    @Before
    public void serve() throws Exception {
        serveWarnings("Ισχυροί άνεμοι");
        TestPages.serve("/none/", "<html><head><title>ΕΜΥ</title></head><body><a href=\"/emy/el/warning/weather_no_warnings_html\">-</a>"
                + "<a href=\"/emy/el/warning/weather_warnings_html\">Δελτία</a></body></html>");
    }

    @Test
    public void tabShowsBulletins() throws Exception {
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 2);
        TextView text = (TextView) activity.findViewById(R.id.messageEktakto);
        // Polled with waitFor because the page is fetched after the tab is shown, so the text is
        // not there yet when showPage returns.
        assertTrue(TestPages.waitFor(() -> text.getText().toString().contains("Ισχυροί άνεμοι")));
        String shown = text.getText().toString();
        assertTrue(shown.startsWith("Λήψη: "));
        assertTrue(shown.contains("Δελτίο 2 Καταιγίδες"));
        assertTrue(shown.contains(MainActivity.SOURCE_FOOTER));
    }

    @Test
    public void parseWarningsBranches() {
        String warnings = MainActivity.parseWarnings(MainActivity.EMY_URL).toString();
        assertTrue(warnings.startsWith("ΕΜΥ\n\nΔελτίο 1 Ισχυροί άνεμοι"));
        assertTrue(warnings.contains("\nΔελτίο 2 Καταιγίδες"));
        // the first warning link found ends the search, so the later warnings link is not read
        assertEquals("ΕΜΥ\n\nΔεν Υπάρχουν \u0384Εκτακτα Δελτία σε ισχύ", MainActivity.parseWarnings("http://www.hnms.gr/none/").toString());
        // Nothing listens on port 1 of the loopback address, so the connection fails and only the
        // network-error text comes back, without the title line.
        assertEquals("Πρόβλημα με την σύνδεση δικτύου", MainActivity.parseWarnings("http://127.0.0.1:1/").toString());
    }

    @Test
    public void everyHourStoresTwoAndSetsHourlyAlarm() {
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 2);
        activity.findViewById(R.id.navigation_ektakto_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2, the third choice, is expected to store 2 and to schedule exactly one alarm
        // that repeats every hour.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt(MainActivity.REFRESH_TIME_KEY, 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The alarm's PendingIntent must target MyAlarmReceiver and carry DataType "Ektakto", the
        // same extra that the other feed tests check with their own values.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ektakto", intent.getStringExtra("DataType"));
    }
}
