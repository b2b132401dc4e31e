/*
 * Handles the Instagram completion broadcast by moving the named file from the external-storage
 * "Instagram Downloads" folder into "Public Downloader/Instagram Downloads". onReceive builds the
 * source path from the FileName extra and uses isInsideFolder to confirm that its canonical path
 * stays under the source folder. It then copies with copyFile and calls deleteDirectory on the
 * original only when the copy threw nothing. copyFile requests a media scan and posts a
 * notification for the copy. deleteDirectory removes the original, attempts to remove its parent
 * folder and requests a scan of the removed path.
 */
package com.teltetix.teltetix.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltetix.teltetix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

public class instaReceiver extends BroadcastReceiver {
    private static final String chennelId = "teltetix.allsocialmediadownloader";
    private static final String channelName = "Media Downloads";
    private NotificationManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This action matches the one downloadReceiver sends when the finished title is found in
        // the Instagram source folder but not in the Facebook one.
        if (intent.getAction().equals("com.pd.social.media.INSTAGRAM_COMPLETED")) {
            String downloadedFilename = intent.getExtras().getString("FileName");
            File StorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Public Downloader" + File.separator + "Instagram Downloads");
            File sourceDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Instagram Downloads");
            File downloadedFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Instagram Downloads" + File.separator + downloadedFilename);
            Log.i("instaReceiver",downloadedFile.getAbsolutePath());
            // A missing file skips everything, and the canonical-path test rejects names such as
            // "../x" that resolve outside the source folder.
            if (downloadedFile.exists() && isInsideFolder(sourceDir, downloadedFile)) {
                Log.i("instaReceiver","Exist"+downloadedFile.getAbsolutePath());
                try {
                    copyFile(downloadedFile, new File(StorageDir, downloadedFile.getName()), context, manager);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning on a failed copy keeps the original, so deletion happens only
                    // after a copy was written.
                    return;
                }
                if (downloadedFile.exists()) {
                    deleteDirectory(downloadedFile, context);
                }
            }
        }
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // The trailing separator stops a sibling such as "Instagram Downloads2" from passing
            // the prefix test; an IOException while resolving counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Receives the downloaded file and deletes it first, then its parent folder, which File.delete
     * removes only when no other entries remain.
     */
    private static void deleteDirectory(File dir, Context context) {
        if (dir.exists()) {
            File parentFolder = dir.getParentFile();
            if (dir.delete()) {
                if (parentFolder.delete()) {
                    Log.i("deleted", "f");
                }
                // The scan request is sent after the file delete succeeds, whether or not the
                // parent folder went too.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dir)));
            }

        }

    }

    /**
     * Creates missing parent folders and the destination, then overwrites it with the source bytes
     * through FileChannel.transferFrom from offset 0. If both files still exist, it requests a
     * media scan, ensures the notification channel on API 26 and above, and posts a notification.
     * Both channels are closed in finally, and an IOException propagates to onReceive.
     */
    public static void copyFile(File src, File dst, Context context, NotificationManager manager) throws IOException {
        //if folder does not exist
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        //if file does not exist
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            if (src.exists() && dst.exists()) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(chennelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    // Registering an existing channel id does not create a duplicate, so repeating
                    // it for every copy is harmless.
                    manager.createNotificationChannel(mChannel);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, chennelId)
                        .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentTitle("Downloaded " + dst.getName());
                // A random id keeps each notification separate instead of replacing the last one;
                // two equal draws would make the later one replace the earlier.
                manager.notify(new Random().nextInt(), mBuilder.build());
            }
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

}
