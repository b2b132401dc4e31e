/*
 * Reacts to the system DownloadManager completion broadcast by querying the finished download. If
 * it succeeded, the code checks which of three external-storage folders holds a file named by the
 * download's title. It then re-broadcasts a platform-specific completion action carrying that
 * name, which the Facebook, Instagram and Dailymotion receivers handle.
 */
package com.teltetix.teltetix.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class downloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        {
            File FbVideoDir = new File(Environment.getExternalStorageDirectory() + "/Facebook Downloads");
            File InstaVideoDir = new File(Environment.getExternalStorageDirectory() + "/Instagram Downloads");
            File dailymotionVideoDir = new File(Environment.getExternalStorageDirectory() + "/Dailymotion Downloads");
            Bundle extras = intent.getExtras();
            Log.i("INFORMATION", "It is called :O");
            DownloadManager.Query q = new DownloadManager.Query();
            // EXTRA_DOWNLOAD_ID identifies the finished download, so the filtered query yields at
            // most that one row.
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(q);
            // An empty cursor, for example when the download was removed before this runs, sends
            // nothing.
            if (c.moveToFirst())
            {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Failed or other non-successful downloads are ignored, so nothing is moved for
                // them.
                if (status == DownloadManager.STATUS_SUCCESSFUL)
                {
                    // The download title is used as the file name in each source folder
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    File FbDownload = new File(FbVideoDir, filename);
                    File InstaDownload = new File(InstaVideoDir, filename);
                    File dailymotionDownload = new File(dailymotionVideoDir, filename);
                    // Folders are checked in the order Facebook, Instagram, Dailymotion; if the
                    // same name exists in more than one, only the first match is announced.
                    if (FbDownload.exists()) {
                        Log.i("Receiver","fbvideo");
                        context.sendBroadcast(new Intent("com.pd.social.media.Facebook_COMPLETED").putExtra("FileName", filename));
                    } else if (InstaDownload.exists()) {
                        Log.i("Receiver","insta");
                        context.sendBroadcast(new Intent("com.pd.social.media.INSTAGRAM_COMPLETED").putExtra("FileName", filename));
                    }else if (dailymotionDownload.exists()){
                        Log.i("Receiver","dailymotion");
                        context.sendBroadcast(new Intent("com.pd.social.media.DAILYMOTION_COMPLETED").putExtra("FileName", filename));

                    }
                }

            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }
}
