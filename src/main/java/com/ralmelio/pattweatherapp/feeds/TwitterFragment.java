/*
 * Shows a Twitter timeline in a WebView inside a swipe-to-refresh layout, or an offline message
 * when no network is active. setupWebView chooses what to load: the embedded timeline page while
 * currentUrl is still the start address, otherwise the last URL the WebView reached, which
 * TwitterWebViewClient records on each navigation and page finish. A swipe re-runs setupWebView,
 * so it reloads wherever the user last was, and canGoBack/goBack expose the WebView history to
 * callers.
 */
package com.ralmelio.pattweatherapp.feeds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralmelio.pattweatherapp.R;

public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Start address and sentinel: while unchanged, setupWebView loads the embedded timeline
     * instead of a URL.
     */
    String currentUrl = "https://twitter.com/";
    public WebView webView;

    class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page stops the swipe spinner.
            refreshLayout.setRefreshing(false);
            currentUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            currentUrl = url;
            // Returning false lets the WebView load the link itself, so navigation stays inside
            // this view.
            return false;
        }
    }

    private void setupWebView(View rootView) {
        // Without a connectivity service the WebView is left untouched.
        if (getActivity().getSystemService(Context.CONNECTIVITY_SERVICE) == null) return;
        NetworkInfo ni = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        this.webView = rootView.findViewById(R.id.webviewTwitter);
        // With no active network, only the offline message is loaded and a refresh spinner is
        // stopped; the settings and clients below are not applied.
        if (ni == null) {
            if (this.refreshLayout != null) this.refreshLayout.setRefreshing(false);
            this.webView.loadData("<html><body class=\"text-align:center\">Δεν υπάρχει σύνδεση με το internet </body></html>", "text/html; charset=utf-8", "utf-8");
        } else {
            // The base URL gives the inline widget page the site's origin, so its relative links
            // resolve against the site.
            if (this.currentUrl.equals("https://twitter.com/")) {
                this.webView.loadDataWithBaseURL("https://twitter.com/", "<html>\n<head>\n    <title> Twitter </title>\n</head>\n<body>\n\n\n<a class=\"twitter-timeline\" href=\"https://twitter.com/example_account/timelines/1191810424175497218\"></a>\n<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>\n</body>", "text/html", "utf-8", "");
            } else {
                this.webView.loadUrl(this.currentUrl);
            }
            WebSettings webSettings = this.webView.getSettings();
            // The timeline widget is built by the loaded script, which needs JavaScript enabled.
            webSettings.setJavaScriptEnabled(true);
            this.webView.setWebChromeClient(new WebChromeClient());
            this.webView.setWebViewClient(new TwitterWebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient());
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped by onPageFinished or, when offline, inside setupWebView.
        this.refreshLayout.setRefreshing(true);
        setupWebView(this.rootView);
    }

    /**
     * Both history methods need webView, which onCreateView sets.
     */
    public boolean canGoBack() {
        return this.webView.canGoBack();
    }

    public void goBack() {
        this.webView.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_twitter, container, false);
        // refreshLayout is still null on this first call, which the offline branch checks for.
        setupWebView(this.rootView);
        this.refreshLayout = this.rootView.findViewById(R.id.swipe);
        this.refreshLayout.setOnRefreshListener(this);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
