/*
 * Starts MainActivity through TestPages under different intents and stored preferences, and checks
 * what it does at start-up and on pause. The checks cover the consent dialog, the seven tab
 * titles, the pages chosen by notification actions, the messages page and its stored text, alarms
 * rebuilt from stored intervals, and file export once storage permission is granted. Preferences
 * come from the app's default shared preferences, the same ones the activity reads.
 */
package com.ralmelio.pattweatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static int page(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void launchShowsConsentAndTabs() {
        MainActivity activity = TestPages.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        TestPages.idle();
        // With no consent stored, the launch shows the consent dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        String[] titles = {"Twitter", "Πρόγνωση 2 ημερών ΕΜΥ", "Έκτακτα Δελτία ΕΜΥ", "Χάρτης Επικινδυνότητας Πυρκαγιών", "Μηνύματα", "Οδηγίες", "Τηλέφωνα Εκτάκτων Αναγκών"};
        // Titles are compared in pager order, so reordering the tabs breaks this test.
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getPageTitle(i));
        }
    }

    @Test
    public void consentIsStoredOnOkAndMenuShowsItAndTheVersion() {
        TestPages.start(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPages.idle();
        assertTrue(prefs.getBoolean(MainActivity.CONSENT_KEY, false));
        MainActivity again = TestPages.start(null);
        // Shown dialogs accumulate over the test, so a count still at one means the second start,
        // with consent stored, showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(again).clickMenuItem(R.id.action_user_policy);
        // The user policy menu item shows that dialog again as a new one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(again).clickMenuItem(R.id.action_version);
        assertEquals("Version: " + again.getString(R.string.app_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationActionsOpenTheirPages() {
        String[] actions = {"OPEN_PROG2DAY", "OPEN_EKTAKTA", "OPEN_FIRE"};
        for (int i = 0; i < actions.length; i++) {
            // The action doubles as the failure message; OPEN_PROG2DAY, OPEN_EKTAKTA and OPEN_FIRE
            // must open pages 1, 2 and 3.
            assertEquals(actions[i], i + 1, page(TestPages.start(new Intent(actions[i]))));
        }
    }

    @Test
    public void pushedMessageShowsOnItsPageAndIsStoredOnPause() {
        ActivityController<MainActivity> controller = TestPages.launch(null);
        MainActivity activity = controller.get();
        TestPages.showPage(activity, 4);
        TextView message = (TextView) activity.findViewById(R.id.messageToFragment);
        // With nothing received yet, the messages page shows its placeholder text.
        assertEquals("Δεν υπάρχουν μηνύματα", message.getText().toString());
        controller.pause();
        // A pause with no received message stores nothing.
        assertFalse(prefs.contains(MainActivity.PUSH_MSG_KEY));
        controller.resume();
        // The activity listens for the local "UpdateMsg" broadcast and shows its "msg" extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UpdateMsg").putExtra("msg", "Κλειστά σχολεία"));
        TestPages.idle();
        assertEquals("Κλειστά σχολεία", message.getText().toString());
        controller.pause();
        // The next pause stores the shown message under PUSH_MSG_KEY.
        assertEquals("Κλειστά σχολεία", prefs.getString(MainActivity.PUSH_MSG_KEY, null));
    }

    @Test
    public void startReschedulesStoredAlarmsAndZeroCancels() {
        // Non-zero intervals for all three feeds must each yield an alarm carrying that feed's
        // DataType.
        prefs.edit().putInt(MainActivity.REFRESH_TIME_KEY, 2).putInt(MainActivity.REFRESH_TIME_FORECAST_KEY, 1)
                .putInt(MainActivity.REFRESH_TIME_FIRE_KEY, 1).commit();
        MainActivity activity = TestPages.start(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Set<String> types = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            types.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("DataType"));
        }
        assertEquals(Set.of("Ektakto", "Prog2Day", "FireMap"), types);
        prefs.edit().putInt(MainActivity.REFRESH_TIME_KEY, 0).putInt(MainActivity.REFRESH_TIME_FORECAST_KEY, 0)
                .putInt(MainActivity.REFRESH_TIME_FIRE_KEY, 0).commit();
        // With every interval at 0, a new start cancels all three alarms on the same alarm
        // manager.
        TestPages.start(null);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void grantedStoragePermissionExportsSavedFiles() throws Exception {
        MainActivity activity = TestPages.start(null);
        activity.openFileOutput("saved.txt", Context.MODE_PRIVATE).close();
        // Request code 1 with a granted result must copy saved.txt from private storage into the
        // public Download folder, even though the permission-name array is left empty.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saved.txt").exists());
    }
}
