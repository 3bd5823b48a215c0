/*
 * Checks that the emergency phones page (pager index 6) shows its text with one tel: link per
 * number, in the listed order.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyPhonesFragmentTest {

    @Test
    public void phonesTabLinksEachNumber() {
        MainActivity activity = TestPages.start(null);
        TestPages.showPage(activity, 6);
        TextView phones = (TextView) activity.findViewById(R.id.emergencyPhones);
        Spanned text = (Spanned) phones.getText();
        // The loop pairs spans with numbers by index, so the spans must come back in text order.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        String[] numbers = {"112", "100", "166", "199", "108"};
        assertEquals(numbers.length, links.length);
        for (int i = 0; i < numbers.length; i++) {
            assertEquals("tel:" + numbers[i], links[i].getURL());
            // The link's own text must contain its number, so a tel: link placed on the wrong line
            // fails here.
            assertTrue(text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString().contains(numbers[i]));
        }
    }
}
