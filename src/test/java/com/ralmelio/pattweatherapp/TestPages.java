/*
 * Holds one JVM-wide map from path to response bytes and a loopback HttpServer that answers from
 * it. The first serve or routeHttpsHere starts the server and points the http proxy properties at
 * it, so plain-http URLs of any host arrive here. launch registers Picasso's provider before
 * building the activity, and idle, showPage and waitFor run the Robolectric main looper so that
 * posted work completes.
 */
package com.ralmelio.pattweatherapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: one local web server per JVM that every plain-http request reaches through the
 * JVM's proxy setting, and the app's start as a phone makes it.
 */
public final class TestPages {
    /**
     * Concurrent because the server's thread reads it while the tests write to it.
     */
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestPages() {
    }

    /** Serves body at path (any host); a path not served, or served null, answers 404. */
    public static synchronized void serve(String path, byte[] body) throws IOException {
        startServer();
        if (body == null) {
            pages.remove(path);
        } else {
            pages.put(path, body);
        }
    }

    private static synchronized void startServer() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back later through
            // getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] page = pages.get(exchange.getRequestURI().getPath());
                // Through the proxy, the request line carries a full URL, and getPath drops host
                // and query, so lookups match on the path alone.
                boolean body = page != null && page.length > 0 && !"HEAD".equals(exchange.getRequestMethod());
                // A length of -1 sends no body, which is used for HEAD and for empty pages; 0
                // would instead mean a chunked body of unknown length.
                exchange.sendResponseHeaders(page == null ? 404 : 200, body ? page.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body) {
                        out.write(page);
                    }
                }
            });
            server.start();
            // These properties make HttpURLConnection send every http request to this server as if
            // it were a proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        }
    }

    /** Sends every https request of the JVM to the local server, over plain http. */
    public static void routeHttpsHere() throws IOException {
        startServer();
        try {
            // Returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // getFile keeps path and query, and NO_PROXY bypasses the http proxy
                    // properties, since the address already is the server.
                    return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
        } catch (Error alreadySet) {
            // once per JVM: an earlier test set it
        }
    }

    public static void serve(String path, String html) throws IOException {
        serve(path, html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only valid once serve or routeHttpsHere has started the server.
     */
    public static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ralmelio.pattweatherapp.com.squareup.picasso");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    /**
     * Passing false skips the scroll animation, so the page switch happens at once.
     */
    public static void showPage(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 10 ms looper time plus 50 ms sleep give background threads up to about ten
        // seconds of real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
