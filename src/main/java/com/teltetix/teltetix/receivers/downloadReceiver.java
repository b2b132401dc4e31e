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
            String fbDiectory = "/Facebook Downloads";
            File FbVideoDir = new File(Environment.getExternalStorageDirectory() + fbDiectory);
            String InstaDiectory = "/Instagram Downloads";
            File InstaVideoDir = new File(Environment.getExternalStorageDirectory() + InstaDiectory);
            String dailymotionDiectory = "/Dailymotion Downloads";
            File dailymotionVideoDir = new File(Environment.getExternalStorageDirectory() + dailymotionDiectory);
            Bundle extras = intent.getExtras();
            Log.i("INFORMATION", "It is called :O");
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(q);
            if (c.moveToFirst())
            {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL)
                {
                    // The download title is used as the file name in each source folder
                    String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    File DownloadDir = new File(FbVideoDir, filename);
                    File InstaDownloadDir = new File(InstaVideoDir, filename);
                    File DaiDownloadDir = new File(dailymotionVideoDir, filename);
                    if (DownloadDir.exists()) {
                        Log.i("Receiver","fbvideo");
                        context.sendBroadcast(new Intent("com.pd.social.media.Facebook_COMPLETED").putExtra("FileName", filename));
                    } else if (InstaDownloadDir.exists()) {
                        Log.i("Receiver","insta");
                        context.sendBroadcast(new Intent("com.pd.social.media.INSTAGRAM_COMPLETED").putExtra("FileName", filename));
                    }else if (DaiDownloadDir.exists()){
                        Log.i("Receiver","dailymotion");
                        context.sendBroadcast(new Intent("com.pd.social.media.DAILYMOTION_COMPLETED").putExtra("FileName", filename));

                    }
                }

            }
            c.close();
        }
    }
}
