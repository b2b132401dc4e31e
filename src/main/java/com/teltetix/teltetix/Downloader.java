/*
 * Queues a file download with the system DownloadManager into a per-source folder at the external
 * storage root, reached through one shared instance. The caller passes a flag that picks the
 * folder and a base filename. Flags 0, 1 and 3 select the folders that Dashboard's receivers read
 * from when their completion broadcasts arrive.
 */
package com.teltetix.teltetix;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public  class Downloader{
    private Context context;
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static Downloader ourInstance=null;

    /**
     * Each call hands its context on, so a recreated activity takes the place of the old one.
     */
    public static Downloader getInstance(Context con) {
        if(ourInstance==null)
            ourInstance= new Downloader(con);
        ourInstance.context=con;
        return ourInstance;
    }

    private Downloader(Context con) {
        // getInstance should be used for creating instance of Downloader class

        this.context=con;
    }
    /**
     * Example: flag 1 with a link containing ".jpg" and filename "a" saves as "a.jpg" in the
     * flag-1 folder, while any other flag-1 link gets ".mp4". A flag outside 0 to 3 leaves dir
     * null, which gives a folder named "null".
     */
    public void Download(String link, String filename, int flag){
        String dir=null,ext=".mp4";
        switch (flag){
            case 0:
                dir="Facebook Downloads";
                break;
            case 1:
                if(link.contains(".jpg")){
                    ext=".jpg";
                }
                dir="Instagram Downloads";
                break;
            case 2:
                dir="Whatsapp Downloads";
                break;
            case 3:
                dir="Dailymotion Downloads";
        }
        try{
            String path=Environment.getExternalStorageDirectory()+ File.separator +dir;
            // Without the permission this only asks for it, with request code 123, and queues
            // nothing, so the caller must call again after the grant; the cast needs an Activity
            // context.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            }
            else {
                if(!new File(path).exists()){
                    // mkdir creates only the final level, which is enough because the parent is
                    // the storage root.
                    new File(path).mkdir();
                }
                // Builds a file: URI, the form setDestinationUri takes here; the filename is
                // appended as given.
                String newfilename="file://" + path + "/" + filename+ext;
                DownloadManager.Request req=new DownloadManager.Request(Uri.parse(link));
                req.setDestinationUri(Uri.parse(newfilename));
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
            }
        }catch (RuntimeException e){
            // Any RuntimeException ends up here and shows a short toast, for example the
            // ClassCastException from a context that is not an Activity.
            Log.e("Error", e.getMessage());
            Toast.makeText(this.context, "Download Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
