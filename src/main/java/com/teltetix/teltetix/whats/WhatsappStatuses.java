/*
 * An activity that lists the files in the local status folder, newest first, and lets the user
 * copy one to a public folder. onCreate asks for storage write permission. Once it is granted,
 * here or in onRequestPermissionsResult, listStatuses reads the folder and hands the files to a
 * background task that sorts them by modification time and shows their paths in a RecyclerView.
 * The adapter reports a click through downloadListener, which calls copyFile to copy the file,
 * trigger a media scan and post a notification. Any menu item opens the WhatsApp app if it can be
 * launched.
 */
package com.teltetix.teltetix.whats;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltetix.teltetix.R;
import com.teltetix.teltetix.adapters.RecyclerAdapter;
import com.teltetix.teltetix.interfaces.downloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class WhatsappStatuses extends AppCompatActivity {
    private RecyclerView recyclerView;
    private LinearLayout linearLayout;
    private File[] files;
    private ProgressBar pb;
    private static final String chennelId="teltetix.allsocialmediadownloader";
    private static final String channelName="Media Downloads";
    private NotificationManager manager;
    /**
     * The copy keeps its original file name inside the target folder; a failed copy only shows a
     * toast.
     */
    private downloadListener downloadListener=new downloadListener() {
        @Override
        public void onDownloadBtnClicked(String path) {
            File toBeCopied=new File(path);
            // The target folder under external storage; copyFile creates it if it is missing.
            File destination=new File(Environment.getExternalStorageDirectory()+"/Public Downloader/Whatsapp Stories");
            try {
                copyFile(toBeCopied,new File(destination,toBeCopied.getName()),WhatsappStatuses.this,manager);
                Toast.makeText(WhatsappStatuses.this, "Downloaded", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(WhatsappStatuses.this, "Download Failed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp_statuses);
        this.setTitle("Recent Statuses");
        recyclerView=findViewById(R.id.mRecView);
        pb=findViewById(R.id.pb);
        linearLayout=findViewById(R.id.ok);
        manager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            // Request code 123 is the value onRequestPermissionsResult checks before it resumes
            // listing.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},123);
        }else{

            listStatuses();

        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode==123)
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                listStatuses();
            }else{
                Toast.makeText(WhatsappStatuses.this, "Permission Required ", Toast.LENGTH_SHORT).show();
            }
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void listStatuses() {
        // If storage is not mounted, nothing changes and the progress bar keeps showing.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File WpDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/.Statuses");
            if(WpDir.isDirectory()){
                // listFiles returns null on an I/O error. An empty folder still goes to the task
                // and shows an empty list.
                files=WpDir.listFiles();
                if(files!=null){
                    new fetchStories(WhatsappStatuses.this,pb).execute(files);

                }else{
                    // The same fallback view as for a missing folder.
                    recyclerView.setVisibility(View.GONE);
                    pb.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                }

            }else{
                recyclerView.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);

            }
        }

    }

    private class fetchStories extends AsyncTask<File[], Void, List<String>> {
        private ProgressBar progressBar;
        private Context ctx;

        public fetchStories(Context ctx, ProgressBar pb) {
            this.ctx = ctx;
            this.progressBar = pb;
        }

        @Override
        protected List<String> doInBackground(File[]... files) {
            File[] tmp = files[0];
            // Comparing f2 to f1 sorts newest first, in place. For example, a file modified at 9
            // comes before one modified at 5.
            Arrays.sort(tmp,new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            List<String> list = new ArrayList<>();
            for (int i = 0; i < tmp.length; i++) {
                String path = tmp[i].getAbsolutePath();
                Log.i("File", path);
                list.add(path);
            }
            return list;
        }
        @Override
        protected void onPostExecute(List<String> list) {
            progressBar.setVisibility(View.GONE);
            RecyclerAdapter adapter = new RecyclerAdapter(ctx, list, WhatsappStatuses.this.downloadListener);
            recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
            super.onPostExecute(list);
        }
    }
    /**
     * Creates the parent folders and the file if needed, then copies the whole source through file
     * channels, overwriting any earlier copy with the same name.
     */
    public static void copyFile(File source, File dest, Context ctx,NotificationManager notificationManager) throws IOException {
        if (!dest.getParentFile().exists())
            dest.getParentFile().mkdirs();
        if(!dest.exists())
            dest.createNewFile();
        FileChannel src=null;
        FileChannel destination=null;
        try {
            src=new FileInputStream(source).getChannel();
            destination=new FileOutputStream(dest).getChannel();
            // Copies from position 0 for the source's full size.
            destination.transferFrom(src,0,src.size());

            if(source.exists()&&dest.exists()){
                // Asks the media scanner to index the new file so that galleries list it.
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists does nothing, so this can run on
                    // every copy.
                    NotificationChannel notificationChannel=new NotificationChannel(chennelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);

                }
                builder=new NotificationCompat.Builder(ctx,chennelId).setSmallIcon(R.drawable.ic_file_download_black_24dp).setOngoing(false).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentTitle("Downloaded " + dest.getName());
                // A random id keeps each download's notification separate instead of replacing the
                // previous one.
                notificationManager.notify(new Random().nextInt(),builder.build());
            }

        }finally {
            // Closing both channels in finally also runs when the copy throws.
            if(src!=null)
                src.close();
            if(destination!=null)
                destination.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = this.getMenuInflater();
        menuinflater.inflate(R.menu.whatsapp, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs for every menu item, since the selected item is not checked.
        Intent launchIntent =
                getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (launchIntent != null) {
            ActivityInfo activityInfo= launchIntent.resolveActivityInfo(getPackageManager(),launchIntent.getFlags());
            // Starts the launch activity only if it is exported.
            if(activityInfo.exported)
                startActivity(launchIntent);
        } else {
            Toast.makeText(getApplicationContext(), "Not found", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
