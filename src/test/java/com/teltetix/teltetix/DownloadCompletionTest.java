/*
 * Tests the path a finished download takes. A request queued through Downloader is marked done and
 * announced as the system would. That announcement must become the kind's own broadcast, after
 * which receivers move the file from its source folder into a target folder under Public
 * Downloader and post a notification. ACTIONS, SOURCES, TARGETS and FLAGS are parallel arrays, so
 * index i names one media kind in all four. Each test starts with storage granted, singletons
 * cleared and a one-byte file outside every source folder, which escaping file names must leave in
 * place.
 */
package com.teltetix.teltetix;

import static com.teltetix.teltetix.AppRun.downloads;
import static com.teltetix.teltetix.AppRun.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompletionTest {
    /**
     * The broadcast actions, one per media kind, in the same order as the other arrays.
     */
    private static final String[] ACTIONS = {"com.pd.social.media.Facebook_COMPLETED",
            "com.pd.social.media.INSTAGRAM_COMPLETED", "com.pd.social.media.DAILYMOTION_COMPLETED"};
    private static final String[] SOURCES = {"Facebook Downloads", "Instagram Downloads", "Dailymotion Downloads"};
    /**
     * Where moved files end up under Public Downloader. The first name differs from its source
     * folder, and the other two match theirs.
     */
    private static final String[] TARGETS = {"Facebook Videos", "Instagram Downloads", "Dailymotion Downloads"};
    /**
     * The type values passed to Downloader.Download. Here 0, 1 and 3 pair with indexes 0, 1 and 2
     * of the other arrays.
     */
    private static final int[] FLAGS = {0, 1, 3};
    private final Context app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private final File outside = new File(storage, "outside.mp4");

    @Before
    public void start() throws Exception {
        AppRun.grantStorage();
        // Clears singletons so Downloader and SharedPrefs bind to this test's application, not to
        // one kept from an earlier test.
        AppRun.newProcess();
        // The name ../outside.mp4, read relative to any source folder, points at this file, so if
        // it still exists the name was refused.
        Files.write(outside.toPath(), new byte[]{7});
    }

    @Test
    public void aCompletedDownloadIsMovedIntoPublicDownloaderByItsFolder() throws Exception {
        for (int i = 0; i < FLAGS.length; i++) {
            // The ids are 1000, 1001 and 1002, one per turn; completeAsTheSystem picks up each as
            // the newest request.
            Downloader.getInstance(app).Download("https://media.example/v.mp4", "100" + i, FLAGS[i]);
            String name = "100" + i + ".mp4";
            completeAsTheSystem(name);

            String action = ACTIONS[i];
            // The system completion broadcast must turn into the kind's own action, with the file
            // name in the FileName extra.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                    intent -> action.equals(intent.getAction()) && name.equals(intent.getStringExtra("FileName"))));
            assertMoved(i, name);
        }
    }

    @Test
    public void manifestReceiversRefuseAFileNameOutsideTheirFolder() {
        for (String action : ACTIONS) {
            // No Dashboard is built in this test, so only receivers declared in the manifest get
            // these broadcasts.
            app.sendBroadcast(new Intent(action).putExtra("FileName", "../outside.mp4"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(outside.exists());
        // The escape target must stay in place, and the Public Downloader folder must not even be
        // created.
        assertFalse(new File(storage, "Public Downloader").exists());
    }

    @Test
    public void dashboardsReceiversMoveAFileAndRefuseOneOutsideTheirFolder() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        for (int i = 0; i < ACTIONS.length; i++) {
            BroadcastReceiver own = null;
            // Several receivers can match one action. The one declared inside Dashboard is picked
            // by its enclosing class, which leaves the manifest receivers out.
            for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ACTIONS[i]))) {
                if (receiver.getClass().getEnclosingClass() == Dashboard.class)
                    own = receiver;
            }
            // Called directly rather than broadcast, so only this receiver acts on the escaping
            // name.
            own.onReceive(dashboard, new Intent(ACTIONS[i]).putExtra("FileName", "../outside.mp4"));
            assertTrue(outside.exists());

            new File(storage, SOURCES[i]).mkdirs();
            Files.write(new File(storage, SOURCES[i] + "/200" + i + ".mp4").toPath(), new byte[]{1, 2, 3});
            // A real file in the source folder, e.g. SOURCES[0]/2000.mp4 when i is 0, must move
            // into TARGETS[0] and be notified.
            own.onReceive(dashboard, new Intent(ACTIONS[i]).putExtra("FileName", "200" + i + ".mp4"));
            assertMoved(i, "200" + i + ".mp4");
        }
    }

    @Test
    public void aFailedCopyKeepsTheDownloadedFile() throws Exception {
        // The activity is set up so its registered receivers get the broadcasts below as well as
        // the manifest ones.
        Robolectric.buildActivity(Dashboard.class).setup();
        for (int i = 0; i < ACTIONS.length; i++) {
            // A file where the target folder belongs makes the copy fail.
            File target = new File(storage, "Public Downloader/" + TARGETS[i]);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), new byte[0]);
            File source = new File(storage, SOURCES[i] + "/300" + i + ".mp4");
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), new byte[]{1, 2, 3});
            app.sendBroadcast(new Intent(ACTIONS[i]).putExtra("FileName", source.getName()));
            // idle delivers the broadcast. The source file must survive because the copy could not
            // be made.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(source.exists());
        }
    }

    /** As the system's download manager: writes the file, titles the request with its name, marks it done. */
    private void completeAsTheSystem(String name) throws Exception {
        // Takes the newest request, which the Download call just queued, and checks that its
        // destination file is named after the id.
        List<ShadowDownloadManager.ShadowRequest> requests = downloads();
        ShadowDownloadManager.ShadowRequest request = requests.get(requests.size() - 1);
        File file = new File(request.getDestination().getPath());
        assertEquals(name, file.getName());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request gets the file name as its title, as the system would leave it, before the
        // completion broadcast is sent.
        shadowOf(manager).getRequest(request.getId()).setTitle(name);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries only the download id; idle then runs the receivers on the main
        // looper.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMoved(int folder, String name) throws Exception {
        File moved = new File(storage, "Public Downloader/" + TARGETS[folder] + "/" + name);
        // Three bytes shows the content arrived, not just an empty file created at the target.
        assertEquals(3, Files.readAllBytes(moved.toPath()).length);
        assertFalse(new File(storage, SOURCES[folder] + "/" + name).exists());
        assertTrue(notified("Downloaded " + name));
    }
}
