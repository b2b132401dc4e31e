/*
 * A background service that watches the clipboard while it runs and starts a scrape for each
 * copied post link. onCreate posts a persistent notification, first creating its channel on
 * Android O and later, and registers the clipboard listener. onStartCommand records in SharedPrefs
 * that the service is running. onDestroy records that it stopped and removes the notification and
 * the listener. Copied text that names a post is trimmed of its query, checked against the post
 * pattern and passed to JsoupHelper with type 1, which fetches and downloads its media.
 */
package com.teltetix.teltetix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltetix.teltetix.Dashboard;
import com.teltetix.teltetix.R;
import com.teltetix.teltetix.prefrences.SharedPrefs;
import com.teltetix.teltetix.scrapp.JsoupHelper;

public class InstaService extends Service {
    private static final String NotificationChannelId = "Media Download Channel";
    private static final int NotificationId = 123;
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    private ClipboardManager clipboardManager;
    Intent intent;
    PendingIntent pendingIntent;

    private NotificationChannel notificationChannel;

    @Override
    public void onCreate() {
        Log.i("InstaService","onCreate Called");
        notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews=new RemoteViews(getPackageName(), R.layout.notification_design);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel=new NotificationChannel(NotificationChannelId,"Instagram Downloader Notification",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            // On O and later the channel must exist before notify, or the notification is not
            // shown.
            notificationManager.notify(NotificationId,BuildNotification());
        }else {
            notificationManager.notify(NotificationId,BuildNotification());
        }

        clipboardManager=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboardManager!=null)
            clipboardManager.addPrimaryClipChangedListener(listener);

        super.onCreate();
    }

    private Notification BuildNotification() {
        // Ongoing, so the user cannot swipe it away while the service runs; tapping it opens
        // Dashboard.
        builder = new NotificationCompat.Builder(this,NotificationChannelId).setSmallIcon(R.drawable.lullar).setCustomContentView(remoteViews).setOngoing(true);
        intent=new Intent(this,Dashboard.class);
        // FLAG_UPDATE_CURRENT lets each rebuild reuse the existing pending intent with request
        // code 1 and refresh its extras.
        pendingIntent=PendingIntent.getActivity(this, 1 ,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
         return builder.build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("InstaService","onCreate Called");
        SharedPrefs sharedPrefs=SharedPrefs.getInstance(this);
        sharedPrefs.SaveServiceStatus(true);

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(NotificationId);
        SharedPrefs.getInstance(this).SaveServiceStatus(false);
        // This is the same listener object registered in onCreate, so it is the one removed.
        clipboardManager.removePrimaryClipChangedListener(listener);
        super.onDestroy();
    }

    ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clipData=clipboardManager.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            // A clip without text, such as an image or a URI, is no link.
            if (item.getText() == null)
                return;
            String temp = item.getText().toString();

            if(isInstaURL(temp))
            {
                // copied post links may carry a query string, strip it
                int dot = -1;

                // dot holds the index of '?'. For example, a link ending in "/?x=1" is cut back so
                // that it ends in "/".
                if((dot=temp.indexOf("?"))!=-1){
                    temp=temp.substring(0,dot);
                }

                Log.i("CopiedURL",temp);

                String regex="https://www.instagram.com/p/(.*)/";
                // The pattern must match the whole text, so the link has to end with '/' after the
                // post part. No dialog is passed, so nothing is dismissed afterwards.
                if(temp.matches(regex)){
                    Log.i("Copied",temp);
                    JsoupHelper jsoupHelper=new JsoupHelper(InstaService.this,temp,1);
                    Toast.makeText(InstaService.this, "Downloading Started...", Toast.LENGTH_SHORT).show();
                    jsoupHelper.ExecuteTask();
                }

            }
        }
    };

    private boolean isInstaURL(String temp) {
        // A cheap first filter before trimming; the stricter regex check follows.
        return temp.contains("instagram.com/p/");
    }


    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
}
