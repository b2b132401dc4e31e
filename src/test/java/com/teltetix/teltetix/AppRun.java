package com.teltetix.teltetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.teltetix.teltetix.prefrences.SharedPrefs;
import com.teltetix.teltetix.sing.FacebookVideoRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the app as its user runs it, and pages served from this machine. */
class AppRun {
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the dashboard on the given page (0 Facebook, 1 Instagram, 2 WhatsApp) and returns its view. */
    static View page(int page) throws ReflectiveOperationException {
        newProcess();
        return page(Robolectric.buildActivity(Dashboard.class).setup().get(), page);
    }

    static View page(Dashboard dashboard, int page) {
        ((ViewPager) dashboard.findViewById(R.id.mViewPage)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mViewPage + ":" + page).getView();
    }

    /** As a new process: no singleton of the app is left from an earlier test (SharedPrefs and FacebookVideoRequest keep their first Context). */
    static void newProcess() throws ReflectiveOperationException {
        for (Class<?> single : new Class<?>[]{Downloader.class, FacebookVideoRequest.class, SharedPrefs.class}) {
            for (Field field : single.getDeclaredFields()) {
                if (field.getType() == single) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Types the link on a Facebook or Instagram page and taps Download. */
    static void download(View page, String link) {
        ((EditText) page.findViewById(R.id.link)).setText(link);
        page.findViewById(R.id.download).performClick();
    }

    /** The requests queued with the download manager, oldest first. */
    static List<ShadowDownloadManager.ShadowRequest> downloads() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        List<ShadowDownloadManager.ShadowRequest> requests = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext())
                requests.add(shadowOf(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)))));
        }
        return requests;
    }

    /** True when a notification with this title is posted. */
    static boolean notified(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                return true;
        }
        return false;
    }

    /** Lets background threads work and the main looper deliver, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves the given text at / on 127.0.0.1; the caller stops it. */
    static HttpServer serve(String text) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
