/*
 * Runs the page-0 download flow end to end against local HTTP servers. One server serves a page
 * with two video links, and InfoServer answers on another port. The info.service system property
 * lists addresses separated by commas. A server stopped right after starting gives an address
 * where nothing listens. The tests check which link gets queued, that a failing first address is
 * passed over, and that the busy dialog appears when every address fails.
 */
package com.teltetix.teltetix;

import static com.teltetix.teltetix.AppRun.address;
import static com.teltetix.teltetix.AppRun.download;
import static com.teltetix.teltetix.AppRun.downloads;
import static com.teltetix.teltetix.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import infoservice.InfoServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookDownloadTest {
    private HttpServer page;
    private HttpServer info;
    private String dead;
    private View facebook;

    @Before
    public void start() throws Exception {
        // The page holds a video tag and a later link whose href has an escaped ampersand; the
        // test expects the later link, unescaped.
        page = AppRun.serve("<video src=\"https://video.example/low.mp4\"></video>"
                + "<a href=\"https://video.example/high.mp4?a=1&amp;b=2\">HD</a>");
        // Starting and then stopping a server yields an address with nothing listening, used as
        // the failing entry in info.service.
        HttpServer closed = AppRun.serve("");
        dead = address(closed);
        closed.stop(0);
        info = InfoServer.start(0);
        AppRun.grantStorage();
        facebook = AppRun.page(0);
    }

    @After
    public void stop() {
        page.stop(0);
        info.stop(0);
        // System properties are shared by the whole JVM, so this one is cleared to keep it out of
        // other tests.
        System.clearProperty("info.service");
    }

    @Test
    public void queuesTheLastFormatOfTheLinkedVideo() throws Exception {
        // The working address comes first and the dead one second.
        System.setProperty("info.service", address(info) + "," + dead);
        download(facebook, address(page) + "/watch?v=1");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        waitUntil(() -> downloads().size() == 1);
        ShadowDownloadManager.ShadowRequest request = downloads().get(0);
        // The &amp; in the page must become a plain & in the queued URI.
        assertEquals("https://video.example/high.mp4?a=1&b=2", request.getUri().toString());
        // The file name is digits only plus .mp4, inside Facebook Downloads on external storage.
        assertTrue(request.getDestination().getPath().matches(
                Environment.getExternalStorageDirectory() + "/Facebook Downloads/\\d+\\.mp4"));
        assertEquals("Added to Download Queue", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void retriesOnTheSecondAddressThenSaysTheServiceIsBusy() throws Exception {
        // The first address refuses and the second works. The download still queues, and a Please
        // wait... toast marks the retry.
        System.setProperty("info.service", dead + "," + address(info));
        download(facebook, address(page));
        waitUntil(() -> downloads().size() == 1);
        assertTrue(ShadowToast.showedToast("Please wait..."));

        // Both addresses refuse. The wait ends when the latest alert dialog is no longer the
        // progress dialog, and the queue still holds only the earlier request.
        System.setProperty("info.service", dead + "," + dead);
        download(facebook, address(page));
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service Busy...", shadowOf(busy).getTitle().toString());
        assertEquals(1, downloads().size());
    }

    @Test
    public void anEmptyLinkStartsNothing() {
        // A single space trims to empty, so no dialog is ever created.
        download(facebook, " ");
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
