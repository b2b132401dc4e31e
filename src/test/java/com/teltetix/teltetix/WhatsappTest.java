/*
 * Tests the WhatsApp status feature under Robolectric, on shadowed external storage. It writes
 * files into the status folder, opens the statuses screen by tapping the button on the app's page,
 * and checks the list, the viewer, saving and the menu through toasts, started intents and copied
 * files. Every test works on the two folder fields, and each test marks storage as mounted first.
 * The viewer test builds whatsapp_player directly with a path extra. The broadcast test sends the
 * status action to the application and checks the copy it produces.
 */
package com.teltetix.teltetix;

import static com.teltetix.teltetix.AppRun.notified;
import static com.teltetix.teltetix.AppRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.teltetix.teltetix.whats.WhatsappStatuses;
import com.teltetix.teltetix.whats.whatsapp_player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WhatsappTest {
    /**
     * This is the folder the statuses screen lists. status() creates it only when a test writes a
     * file.
     */
    private final File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
    /**
     * Saving and the broadcast both copy files here, and the tests compare each copy byte for byte
     * with its source.
     */
    private final File stories = new File(Environment.getExternalStorageDirectory(), "Public Downloader/Whatsapp Stories");

    @Before
    public void mountStorage() {
        // Runs before each test so that Environment reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listsStatusesNewestFirstAndKeepsOne() throws Exception {
        // 30 days is 30*24*60*60*1000 = 2,592,000,000 ms. That is more than Integer.MAX_VALUE
        // (2,147,483,647), so the multiplication needs the long literal 30L.
        File older = status("older.jpg", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        status("newer.mp4", System.currentTimeMillis());
        // Storage is granted before the screen opens. The denied path is covered in the second
        // test.
        AppRun.grantStorage();
        WhatsappStatuses activity = openStatuses();
        RecyclerView list = activity.findViewById(R.id.mRecView);
        // The adapter appears only after loading, so the test polls for it. It then idles the main
        // looper so that posted layout and visibility changes run before the assertions.
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());

        // Row 0 must hold newer.mp4 for the path check below to pass, which proves the
        // newest-first order.
        row(list, 0).findViewById(R.id.thumb).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(whatsapp_player.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("path").endsWith("newer.mp4"));

        // Row 1 is therefore older.jpg. Its save button must copy the same bytes into the stories
        // folder, show a toast and post a notification.
        row(list, 1).findViewById(R.id.save).performClick();
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(new File(stories, "older.jpg").toPath()));
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(notified("Downloaded older.jpg"));

        // WhatsApp is not installed in the Robolectric package manager, so opening it from the
        // menu should report that it was not found.
        shadowOf(activity).clickMenuItem(R.id.open_whatsapp);
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheFolderShowsTheEmptyViewAndWithoutPermissionAsksForIt() throws Exception {
        AppRun.grantStorage();
        WhatsappStatuses activity = openStatuses();
        // No files were written, so the status folder is missing and the empty view is shown in
        // place of the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mRecView).getVisibility());

        // The permission is denied only after the first screen has opened, so the second screen
        // finds it missing and requests it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WhatsappStatuses refused = openStatuses();
        assertNotNull(shadowOf(refused).getLastRequestedPermission());
        // Robolectric shows no permission dialog, so the test calls the result handler directly
        // with a denied result. The toast text is trimmed before it is compared.
        refused.onRequestPermissionsResult(123, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Required", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void viewerShowsAnImageAndPlaysAVideoToItsEnd() throws Exception {
        File image = new File(statuses, "still.jpg");
        statuses.mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // This writes a real 4x4 JPEG, unlike the name bytes that status() writes, so the
            // image view can decode it into a drawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        whatsapp_player shown = viewer(image.getPath());
        assertNotNull(((ImageView) shown.findViewById(R.id.bigImg)).getDrawable());
        assertEquals(View.GONE, shown.findViewById(R.id.bigVid).getVisibility());

        // The clip holds only its name as bytes. The shadowed VideoView only records the path and
        // never decodes it.
        String video = status("clip.mp4", System.currentTimeMillis()).getPath();
        whatsapp_player played = viewer(video);
        VideoView bigVid = played.findViewById(R.id.bigVid);
        assertEquals(View.GONE, played.findViewById(R.id.bigImg).getVisibility());
        assertEquals(video, shadowOf(bigVid).getVideoPath());
        // Robolectric never plays the clip, so the test fires the completion listener itself. The
        // viewer should then finish.
        shadowOf(bigVid).getOnCompletionListener().onCompletion(null);
        assertTrue(played.isFinishing());
    }

    @Test
    public void statusBroadcastKeepsTheFile() throws Exception {
        File status = status("sent.mp4", System.currentTimeMillis());
        // The action string and the File_Path extra have to match what the app's receiver reads.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pd.social.media.WHATSAPP_STATUS").putExtra("File_Path", status.getPath()));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // copy is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(status.toPath()), Files.readAllBytes(new File(stories, "sent.mp4").toPath()));
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(notified("Downloaded sent.mp4"));
    }

    /** Taps the WhatsApp page's button and runs the activity that it starts. */
    private WhatsappStatuses openStatuses() throws Exception {
        // page(2) is used as the WhatsApp page, which holds the statuses button.
        View page = AppRun.page(2);
        page.findViewById(R.id.statuses).performClick();
        // Under Robolectric a click only records the started intent. The test checks that intent's
        // target and builds the activity from the same intent, so its extras arrive as well.
        Intent started = shadowOf((Activity) page.getContext()).getNextStartedActivity();
        assertEquals(WhatsappStatuses.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WhatsappStatuses.class, started).setup().get();
    }

    private whatsapp_player viewer(String path) {
        // The intent carries the same "path" extra key that a click on a list row puts in its
        // intent.
        return Robolectric.buildActivity(whatsapp_player.class, new Intent().putExtra("path", path)).setup().get();
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and that
        // would throw here. The earlier looper idle lets layout run first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private File status(String name, long modified) throws Exception {
        statuses.mkdirs();
        File file = new File(statuses, name);
        // Each file's content is its own name, so every file differs and its copies can be
        // compared.
        Files.write(file.toPath(), name.getBytes());
        // The list order is checked against this time. The boolean result of setLastModified is
        // ignored.
        file.setLastModified(modified);
        return file;
    }
}
