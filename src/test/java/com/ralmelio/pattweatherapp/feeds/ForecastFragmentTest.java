/*
 * Tests the two-day forecast page in three ways. The fetched panels must reach its text, its
 * settings dialog must arm an alarm for the next refresh slot, and the private formatForecast must
 * turn the fetched text into HTML for each of the four region filters. assertAlarmAt is public and
 * static because FireMapFragmentTest uses it for its own alarm.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForecastFragmentTest {
    /**
     * Every formatted result ends with this footer, including the network-failure one.
     */
    private static final String FOOTER = "<br><br>" + MainActivity.SOURCE_FOOTER + "<br><br><br><br>";
    /**
     * Mimics the fetched text: a "Λήψη" line, then part 1 with the four region headings in the
     * order the filters cut between.
     */
    private static final String PART1 = "Λήψη: 1/1\nΜΕΡΟΣ 1 ΑΤΤΙΚΗ a1 ΘΕΣΣΑΛΟΝΙΚΗ t1 ΘΕΣΣΑΛΙΑ n1 ΚΥΚΛΑΔΕΣ k1 ";

    /** Checks the alarm that the dialog set: hour:00 of today, or of tomorrow when nextDay. */
    public static ShadowAlarmManager.ScheduledAlarm assertAlarmAt(Context context, String dataType, int hour, boolean nextDay) {
        // Takes the next scheduled alarm, checks its DataType extra, then checks that it fires at
        // hour:00 on the expected day. Seconds are not checked.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(dataType, shadowOf(alarm.operation).getSavedIntent().getStringExtra("DataType"));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, nextDay ? 1 : 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Only the day of the year is compared. On the last day of a year, adding one day gives
        // day 1 on both sides, so the check still holds.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        return alarm;
    }

    @Test
    public void tabShowsTheForecastAndSettingsArmTheNextSlot() throws Exception {
        // No showPage call is made, because the forecast text view is already loaded once the
        // activity starts.
        TestPages.serve("/emy/el/forecast/deltia_kairou/prognosi_2imeron", "<div class=\"panel\">ΜΕΡΟΣ 1 Βροχές</div><div class=\"panel\">ΜΕΡΟΣ 2 Ηλιοφάνεια</div>");
        MainActivity activity = TestPages.start(null);
        TextView text = (TextView) activity.findViewById(R.id.message2);
        assertTrue(TestPages.waitFor(() -> text.getText().toString().contains("ΜΕΡΟΣ 2 Ηλιοφάνεια")));
        assertTrue(text.getText().toString().startsWith("Λήψη: "));
        activity.findViewById(R.id.navigation_settings2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SITE_REFRESH_TIME_PROGNOSI", 0));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The slots are 7, 14, 19 and 1. At hour 10 the alarm is 14:00 today; at hour 20, or any
        // hour from 19 on, it is 1:00 tomorrow.
        assertAlarmAt(activity, "Prog2Day", hour < 7 ? 7 : hour < 14 ? 14 : hour < 19 ? 19 : 1, hour >= 19);
    }

    @Test
    public void filtersCutTheirRegionsAndFallBackToAllOfPartTwo() throws Exception {
        // Reached by reflection because formatForecast is private. It takes the filter number and
        // the fetched text.
        Method format = ForecastFragment.class.getDeclaredMethod("formatForecast", int.class, String.class);
        format.setAccessible(true);
        ForecastFragment fragment = new ForecastFragment();
        String both = PART1 + "ΜΕΡΟΣ 2 ΑΤΤΙΚΗ a2 ΘΕΣΣΑΛΟΝΙΚΗ t2 ΘΕΣΣΑΛΙΑ n2 ΚΥΚΛΑΔΕΣ k2";
        // Filter 0 keeps the whole text, "Λήψη" line included, and only adds the footer.
        assertEquals(both + FOOTER, format.invoke(fragment, 0, both));
        // Filter 1 cuts from ΑΤΤΙΚΗ up to the next heading, ΘΕΣΣΑΛΟΝΙΚΗ, in each part, so "ΑΤΤΙΚΗ
        // a1 " keeps its trailing space.
        assertEquals("<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ - ΑΤΤΙΚΗ</b><br><br>ΑΤΤΙΚΗ a1 <br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>ΑΤΤΙΚΗ a2 " + FOOTER,
                format.invoke(fragment, 1, both));
        // Filter 2 cuts from ΘΕΣΣΑΛΙΑ up to ΚΥΚΛΑΔΕΣ, and its heading ends with a space before
        // </b>.
        assertEquals("<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ - ΑΝΑΤΟΛΙΚΗ ΣΤΕΡΕΑ - ΑΝΑΤΟΛΙΚΗ ΠΕΛΟΠΠΟΝΗΣΟΣ </b><br><br>ΘΕΣΣΑΛΙΑ n1 <br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>ΘΕΣΣΑΛΙΑ n2 " + FOOTER,
                format.invoke(fragment, 2, both));
        // Filter 3 joins the two cuts with <br> under one heading.
        String today3 = "<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ <br> ΑΤΤΙΚΗ - ΑΝΑΤΟΛΙΚΗ ΣΤΕΡΕΑ - ΑΝΑΤΟΛΙΚΗ ΠΕΛΟΠΠΟΝΗΣΟΣ</b><br><br>ΑΤΤΙΚΗ a1 <br>ΘΕΣΣΑΛΙΑ n1 ";
        assertEquals(today3 + "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ</b><br><br>ΑΤΤΙΚΗ a2 <br>ΘΕΣΣΑΛΙΑ n2 " + FOOTER, format.invoke(fragment, 3, both));

        String part2 = "ΜΕΡΟΣ 2 ΘΕΣΣΑΛΟΝΙΚΗ t2 ΚΥΚΛΑΔΕΣ k2";
        // Part 2 here lacks the filtered headings, so tomorrow falls back to the whole of part 2
        // under the Greece-wide heading.
        String noAttica = PART1 + part2;
        String greece = "<br><br><b>ΑΥΡΙΑΝΗ ΠΡΟΓΝΩΣΗ ΕΛΛΑΔΑΣ</b><br><br>" + part2 + FOOTER;
        assertEquals("<b>ΣΗΜΕΡΙΝΗ ΠΡΟΓΝΩΣΗ - ΑΤΤΙΚΗ</b><br><br>ΑΤΤΙΚΗ a1 " + greece, format.invoke(fragment, 1, noAttica));
        assertEquals(today3 + greece, format.invoke(fragment, 3, noAttica));
        // a heading after its end marker leaves nothing
        assertEquals("", fragment.extractBetween("ΜΕΡΟΣ 1 ΘΕΣΣΑΛΟΝΙΚΗ x ΑΤΤΙΚΗ y ΜΕΡΟΣ 2", "ΜΕΡΟΣ 1", "ΜΕΡΟΣ 2", "ΑΤΤΙΚΗ", "ΘΕΣΣΑΛΟΝΙΚΗ"));

        // A fetch that failed yields only the error text plus the footer for every filter, with
        // the "Λήψη" line and trailing newlines dropped.
        String failed = "Λήψη: 1/1\nΠρόβλημα με την σύνδεση δικτύου\n\n";
        for (int filter = 0; filter < 4; filter++) {
            assertEquals("Πρόβλημα με την σύνδεση δικτύου" + FOOTER, format.invoke(fragment, filter, failed));
        }
    }
}
