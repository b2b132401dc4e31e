/*
 * Tests page 1. Post pages served locally are fetched, and each media item in the page's shared
 * data is queued with the download manager under Instagram Downloads, with a numeric name and an
 * extension matching its type. Other tests cover a page without post data, the storage permission
 * request, the per-post queue state saved in SharedPrefs, and InstaService, which reacts to copied
 * post links while it is switched on. The post helper serves one page per call and waits for the
 * progress dialog to close before checking that the queue grew.
 */
package com.teltetix.teltetix;

import static com.teltetix.teltetix.AppRun.address;
import static com.teltetix.teltetix.AppRun.download;
import static com.teltetix.teltetix.AppRun.downloads;
import static com.teltetix.teltetix.AppRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;
import com.teltetix.teltetix.prefrences.SharedPrefs;
import com.teltetix.teltetix.service.InstaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstagramTest {
    /**
     * An image item; its query string ?se=7 must be dropped from the queued URL.
     */
    private static final String IMAGE = "{\"__typename\":\"GraphImage\",\"display_url\":\"https://cdn.example/one.jpg?se=7\"}";
    /**
     * A video item carries both a cover image and video_url, and only the video URL is queued.
     */
    private static final String VIDEO = "{\"__typename\":\"GraphVideo\",\"display_url\":\"https://cdn.example/cover.jpg\",\"video_url\":\"https://cdn.example/two.mp4\"}";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void queuesTheImageTheVideoAndEachItemOfAMultiItemPost() throws Exception {
        AppRun.grantStorage();
        View instagram = AppRun.page(1);
        // A regex made of the storage path, the folder and one or more digits; each check adds the
        // extension it expects.
        String folder = Environment.getExternalStorageDirectory() + "/Instagram Downloads/\\d+";

        post(instagram, IMAGE);
        assertEquals("https://cdn.example/one.jpg", downloads().get(0).getUri().toString());
        assertTrue(downloads().get(0).getDestination().getPath().matches(folder + "\\.jpg"));

        post(instagram, VIDEO);
        assertEquals("https://cdn.example/two.mp4", downloads().get(1).getUri().toString());
        assertTrue(downloads().get(1).getDestination().getPath().matches(folder + "\\.mp4"));

        // A sidecar post wraps both items as nodes. Each is queued in order, taking the total to
        // four: one, two, then one and two again.
        post(instagram, "{\"__typename\":\"GraphSidecar\",\"edge_sidecar_to_children\":{\"edges\":[{\"node\":"
                + IMAGE + "},{\"node\":" + VIDEO + "}]}}");
        List<ShadowDownloadManager.ShadowRequest> requests = downloads();
        assertEquals(4, requests.size());
        assertEquals("https://cdn.example/one.jpg", requests.get(2).getUri().toString());
        assertEquals("https://cdn.example/two.mp4", requests.get(3).getUri().toString());
    }

    @Test
    public void aPageWithoutThePostsLinkQueuesNothing() throws Exception {
        // Background AsyncTask work runs on the calling thread. So once download returns the fetch
        // has already run, and the empty queue is the final result rather than one not yet filled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppRun.grantStorage();
        // This page has no shared data script, only a prompt to log in.
        HttpServer login = AppRun.serve("<html><body>Log in to see this post</body></html>");
        download(AppRun.page(1), address(login) + "/p/ABC/");
        assertTrue(downloads().isEmpty());
        login.stop(0);
    }

    /** Serves a post page holding the given data, downloads its link and waits for the dialog to go. */
    private void post(View instagram, String data) throws Exception {
        HttpServer page = AppRun.serve("<html><body><script>window._sharedData = {\"shortcode_media\":" + data + "};</script></body></html>");
        // The count is taken first, so the check afterwards only needs the queue to have grown.
        int before = downloads().size();
        download(instagram, address(page) + "/p/ABC/");
        // Read straight after the tap, the latest dialog is the one this download opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> !dialog.isShowing());
        assertTrue(downloads().size() > before);
        page.stop(0);
    }

    @Test
    public void withoutStoragePermissionAsksTheCurrentScreenAndQueuesNothing() throws Exception {
        // Storage permission is never granted before the two turns below.
        HttpServer page = AppRun.serve("<script>" + IMAGE + "</script>");
        // Clears singletons before building the Dashboard so they bind to this run's activity and
        // application.
        AppRun.newProcess();
        ActivityController<Dashboard> screen = Robolectric.buildActivity(Dashboard.class).setup();
        // Two turns with a recreate between them check that the permission request goes to the
        // current activity, not to the instance recreate destroyed.
        for (int turn = 0; turn < 2; turn++) {
            download(AppRun.page(screen.get(), 1), address(page) + "/p/ABC/");
            ShadowActivity dashboard = shadowOf(screen.get());
            waitUntil(() -> dashboard.getLastRequestedPermission() != null);
            // Only WRITE_EXTERNAL_STORAGE must be asked for.
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dashboard.getLastRequestedPermission().requestedPermissions);
            screen.recreate();
        }
        assertTrue(downloads().isEmpty());

        AppRun.grantStorage();
        // With permission granted, an ftp URL must give a Download Failed toast and leave the
        // queue empty.
        Downloader.getInstance(app).Download("ftp://cdn.example/one.jpg", "1", 1);
        assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(downloads().isEmpty());
        page.stop(0);
    }

    @Test
    public void savedQueueStateTellsWhetherAPostIsDownloaded() {
        SharedPrefs prefs = SharedPrefs.getInstance(app);
        // Of these, only the value 2|2 counts as downloaded; 1|2, a bare 2 and a key never saved
        // (JKL) do not.
        prefs.saveInstaQeueState("ABC", "2|2");
        prefs.saveInstaQeueState("DEF", "1|2");
        prefs.saveInstaQeueState("GHI", "2");
        assertTrue(prefs.isDownloaded("ABC"));
        assertFalse(prefs.isDownloaded("DEF"));
        assertFalse(prefs.isDownloaded("GHI"));
        assertFalse(prefs.isDownloaded("JKL"));
    }

    @Test
    public void copyLinkServiceDownloadsCopiedPostLinksWhileSwitchedOn() throws Exception {
        Switch service = AppRun.page(1).findViewById(R.id.service);
        assertFalse(service.isChecked());
        // performClick toggles the switch and fires the listener that starts InstaService.
        // Robolectric only records the start intent, so the service is built and started by hand
        // below.
        service.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InstaService.class.getName(), started.getComponent().getClassName());
        ServiceController<InstaService> running = Robolectric.buildService(InstaService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running service must post an ongoing notification with id 123 that uses the
        // notification_design layout.
        Notification ongoing = shadowOf(notifications).getNotification(123);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.notification_design, ongoing.contentView.getLayoutId());
        // A new page reads the switch from SharedPrefs, and MediaPage never writes it, so the
        // running service must have stored the on state.
        assertTrue(((Switch) AppRun.page(1).findViewById(R.id.service)).isChecked());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying a post link with a query string shows Downloading Started..., and the link is
        // logged under URL_Fetched without its query.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/ABC/?igshid=x"));
        assertEquals("Downloading Started...", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !ShadowLog.getLogsForTag("URL_Fetched").isEmpty());
        assertEquals("https://www.instagram.com/p/ABC/", ShadowLog.getLogsForTag("URL_Fetched").get(0).msg);
        // Plain text and a content URI are both ignored, so the toast count stays at one.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just some text"));
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/images/1")));
        assertEquals(1, ShadowToast.shownToastCount());

        Switch reopened = AppRun.page(1).findViewById(R.id.service);
        // Switching off on a newly opened page stops the service. After destroy, notification 123
        // is gone and a copied post link starts nothing.
        reopened.performClick();
        assertEquals(InstaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        assertNull(shadowOf(notifications).getNotification(123));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/DEF/"));
        assertEquals(1, ShadowToast.shownToastCount());
        // The saved state is cleared too, so a new page shows the switch off.
        assertFalse(((Switch) AppRun.page(1).findViewById(R.id.service)).isChecked());
    }
}
