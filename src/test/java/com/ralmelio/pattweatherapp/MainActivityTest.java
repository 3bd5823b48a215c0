package com.ralmelio.pattweatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsConsentAndTabs() {
        MainActivity activity = TestPages.start(null);
        TestPages.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        String[] titles = {"Twitter", "Πρόγνωση 2 ημερών ΕΜΥ", "Έκτακτα Δελτία ΕΜΥ", "Χάρτης Επικινδυνότητας Πυρκαγιών", "Μηνύματα", "Οδηγίες", "Τηλέφωνα Εκτάκτων Αναγκών"};
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getPageTitle(i));
        }
    }
}
