/*
 * Tests the Twitter page's WebView. Online, it loads an embedded timeline with JavaScript on, and
 * back presses walk its history before leaving. Offline, it shows a plain no-connection text with
 * JavaScript off.
 */
package com.ralmelio.pattweatherapp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.ralmelio.pattweatherapp.MainActivity;
import com.ralmelio.pattweatherapp.R;
import com.ralmelio.pattweatherapp.TestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

    @Test
    public void timelineLoadsWithJavaScriptAndBackGoesThroughItsHistory() {
        MainActivity activity = TestPages.start(null);
        WebView webView = (WebView) activity.findViewById(R.id.webviewTwitter);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://twitter.com/", page.baseUrl);
        assertTrue(page.data.contains("class=\"twitter-timeline\""));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // While the history flag is true, a back press must go to the WebView and the activity
        // must stay open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back falls through and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsTheNoConnectionText() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set before the activity starts, since the page picks its content
        // when it is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebView webView = (WebView) TestPages.start(null).findViewById(R.id.webviewTwitter);
        // The offline text goes through loadData, not loadDataWithBaseURL.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Δεν υπάρχει σύνδεση με το internet"));
        assertFalse(webView.getSettings().getJavaScriptEnabled());
    }
}
