/*
 * Tests the guides page (pager index 5): a CSV of group, title and link saved in the app's files
 * becomes an expandable list grouped by its first column, and tapping a title opens its link. The
 * second test starts a download from a fragment attached to no activity. It passes only if
 * finishing that download throws nothing.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralmelio.pattweatherapp.Article;
import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdigiesFragmentTest {

    @Test
    public void guidesTabListsSavedLinksAndOpensOne() throws Exception {
        // Expected handling: the header row is skipped, the row with two fields is dropped, a
        // quoted title keeps its comma and its quotes, and a row with an empty group lands under
        // "Διάφορα".
        String csv = "Ομάδα,Τίτλος,Σύνδεσμος\n"
                + "Σεισμός,Πριν το σεισμό,http://example.org/a\n"
                + "Πυρκαγιά,\"Πυρκαγιά, τι κάνω\",http://example.org/b\n"
                + ",Γενικός οδηγός,http://example.org/c\n"
                + "Λάθος,http://example.org/e\n"
                + "Σεισμός,Μετά το σεισμό,http://example.org/d\n";
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("articleLinks.csv", Context.MODE_PRIVATE)) {
            // Written in ISO-8859-7, so the reader must decode that charset for the Greek group
            // names to match.
            out.write(csv.getBytes("ISO-8859-7"));
        }
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 5);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListViewOdigies);
        assertTrue(TestPages.waitFor(() -> list.getExpandableListAdapter() != null
                && "Σεισμός".equals(list.getExpandableListAdapter().getGroup(0))));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String[][] expected = {{"Σεισμός", "Πριν το σεισμό", "Μετά το σεισμό"}, {"Πυρκαγιά", "\"Πυρκαγιά, τι κάνω\""}, {"Διάφορα", "Γενικός οδηγός"}};
        assertEquals(expected.length, adapter.getGroupCount());
        for (int g = 0; g < expected.length; g++) {
            assertEquals(expected[g][0], adapter.getGroup(g));
            assertEquals(expected[g].length - 1, adapter.getChildrenCount(g));
            for (int c = 1; c < expected[g].length; c++) {
                assertEquals(expected[g][c], ((Article) adapter.getChild(g, c - 1)).getTitle());
            }
        }
        list.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header, 1 is "Πριν το σεισμό" and 2 is
        // "Μετά το σεισμό", whose link must open.
        list.performItemClick(null, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/d", started.getDataString());
    }

    @Test
    public void downloadEndingAfterTheScreenLeftIsDropped() throws Exception {
        // Sends the fragment's https request to the local server, which answers /uc with a CSV
        // that holds only the header.
        TestPages.routeHttpsHere();
        TestPages.serve("/uc", "Ομάδα,Τίτλος,Σύνδεσμος\n");
        new OdigiesFragment().downloadArticles();
        TestPages.serve("/uc", (byte[]) null);
    }
}
