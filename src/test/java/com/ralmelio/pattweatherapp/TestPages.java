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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helper: one local web server per JVM that every plain-http request reaches through the
 * JVM's proxy setting, and the app's start as a phone makes it.
 */
public final class TestPages {
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestPages() {
    }

    /** Serves body at path (any host); a path not served answers 404. */
    public static synchronized void serve(String path, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] page = pages.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null || page.length == 0 ? -1 : page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (page != null) {
                        out.write(page);
                    }
                }
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        }
        pages.put(path, body);
    }

    public static void serve(String path, String html) throws IOException {
        serve(path, html.getBytes(StandardCharsets.UTF_8));
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static MainActivity start(Intent intent) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ralmelio.pattweatherapp.com.squareup.picasso");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static void showPage(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
