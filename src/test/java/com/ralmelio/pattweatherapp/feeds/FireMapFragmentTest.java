/*
 * Tests the fire map page (pager index 3): the today and tomorrow map addresses and menu titles
 * built from the date, a reload that succeeds with a locally served image, and one that fails. It
 * also covers the settings dialog's daily 14:00 alarm and teardown while a reload is still
 * running. The tests read and set FireMapFragment's fields directly (todayUrl, loadedMessage,
 * imageView, progressDialog, handler, timeoutRunnable), so renaming or hiding any of them breaks
 * this file. fragment() finds the instance the pager created.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FireMapFragmentTest {
    private static final String MAPS = "https://www.civilprotection.gr/sites/default/gscp_uploads/";

    /**
     * Searches the support fragment manager's fragments and throws AssertionError when none is a
     * FireMapFragment, so a missing page fails as a test failure rather than as a null
     * dereference.
     */
    private static FireMapFragment fragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FireMapFragment) {
                return (FireMapFragment) fragment;
            }
        }
        throw new AssertionError("no fire map page");
    }

    @Test
    public void daysNameTheirMapsAndTodaysLoadsOrFails() throws Exception {
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 3);
        FireMapFragment fragment = fragment(activity);
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so tomorrow's file name and dd/MM title
        // stay valid on the last day of a month.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat file = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat day = new SimpleDateFormat("dd/MM");
        assertEquals(MAPS + file.format(new Date()) + ".jpg", fragment.todayUrl);
        assertEquals(MAPS + file.format(tomorrow.getTime()) + ".jpg", fragment.tomorrowUrl);
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation_fire);
        assertEquals("Σήμερα " + day.format(new Date()), navigation.getMenu().findItem(R.id.navigation_fire_reload_today).getTitle());
        assertEquals("Αύριο " + day.format(tomorrow.getTime()), navigation.getMenu().findItem(R.id.navigation_fire_reload_tomorrow).getTitle());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 40x20 PNG made with ImageIO in the test JVM, so the fragment gets real
        // image bytes it can decode into a drawable.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        TestPages.serve("/map.png", png.toByteArray());
        TextView message = (TextView) activity.findViewById(R.id.message_firemap);
        // todayUrl is read again on each reload click, so pointing it at the local server after
        // the page was built redirects the next load.
        fragment.todayUrl = TestPages.url("/map.png");
        activity.findViewById(R.id.navigation_fire_reload_today).performClick();
        assertTrue(TestPages.waitFor(() -> fragment.loadedMessage.equals(message.getText().toString())));
        assertTrue(fragment.imageView.getDrawable() != null);
        // Nothing is served at this path, so the load fails and the fragment must show its failure
        // text.
        fragment.todayUrl = TestPages.url("/missing.png");
        activity.findViewById(R.id.navigation_fire_reload_today).performClick();
        assertTrue(TestPages.waitFor(() -> "ο χάρτης δεν έχει εκδοθεί ή σφάλμα μεταφόρτωσης".equals(message.getText().toString())));
    }

    @Test
    public void settingsArmTheDailyMapAlarmAtTwoPm() {
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 3);
        activity.findViewById(R.id.navigation_settings_fire).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Choice 1 is expected to store 1 and to arm a daily alarm at 14:00.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(MainActivity.REFRESH_TIME_FIRE_KEY, 0));
        // From 14:00 on, today's slot has passed, so the alarm is expected tomorrow. At 15:30
        // afterTwo is true; at 13:59 it is false.
        boolean afterTwo = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 14;
        assertEquals(AlarmManager.INTERVAL_DAY, ForecastFragmentTest.assertAlarmAt(activity, "FireMap", 14, afterTwo).getIntervalMs());
    }

    @Test
    public void leavingDuringAReloadClosesItsDialogAndTimeout() {
        ActivityController<MainActivity> controller = TestPages.launch(null);
        TestPages.showPage(controller.get(), 3);
        FireMapFragment fragment = fragment(controller.get());
        // A null address keeps the reload from finishing, so its progress dialog is still showing
        // when the activity is torn down.
        fragment.todayUrl = null;
        controller.get().findViewById(R.id.navigation_fire_reload_today).performClick();
        assertTrue(fragment.progressDialog.isShowing());
        // Driving the activity through pause, stop and destroy must dismiss the dialog and remove
        // the pending timeout from the handler, so neither outlives the screen.
        controller.pause().stop().destroy();
        assertFalse(fragment.progressDialog.isShowing());
        assertFalse(fragment.handler.hasCallbacks(fragment.timeoutRunnable));
    }
}
