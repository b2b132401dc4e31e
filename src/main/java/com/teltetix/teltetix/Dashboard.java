/*
 * Hosts the main screen, with a tabbed pager, a navigation drawer, banner and interstitial ads and
 * a rating prompt, and while resumed on Android O and later it listens for three
 * download-completed broadcasts. Each receiver reads the "FileName" extra and resolves it under
 * its own folder at the external storage root. It acts only if isInsideFolder confirms the path
 * stays within that folder and the file exists, and then copies the file into a matching folder
 * under "Public Downloader". After a successful copy the source file is deleted, its folder is
 * removed if now empty, the media scanner is told about both paths, and a notification announces
 * the copy. Registration happens in onPostResume and is undone in onPause, so broadcasts that
 * arrive while the screen is paused are not handled here.
 */
package com.teltetix.teltetix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.teltetix.teltetix.adapters.Pager;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

public class Dashboard extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Loaded once in onCreate; onBackPressed shows it in place of leaving once it is ready.
     */
    private InterstitialAd myAd;
    /**
     * Handles the DAILYMOTION_COMPLETED action; its notification channel id differs from the one
     * shared by the other two receivers.
     */
    private BroadcastReceiver dailyMotionReceiver=new BroadcastReceiver() {
        private NotificationManager manager;
        private static final String chennelId="teltetix.TelteTix";
        private static final String channelName="Media Downloads";
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up on each broadcast and handed to copyFile as a parameter, which is where it
            // is used.
            manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            {
                if (intent.getAction().equals("com.pd.social.media.DAILYMOTION_COMPLETED")) {
                    Bundle b=intent.getExtras();
                    // A missing "FileName" extra gives null, which string concatenation turns into
                    // a path ending in "null"; that path then fails the exists check below.
                    String file=b.getString("FileName");
                    // Destination folder; copyFile creates it and any missing parents on first
                    // use.
                    File publicFolder=new File(Environment.getExternalStorageDirectory() + File.separator + "Public Downloader"+ File.separator + "Dailymotion Downloads");
                    File fsource=new File(Environment.getExternalStorageDirectory() + File.separator + "Dailymotion Downloads"+ File.separator + file);
                    Log.i("CompletePath",fsource.getAbsolutePath());
                    // Both checks must pass before any file is touched; the canonical containment
                    // check rejects names such as "../x.mp4" that would resolve outside the source
                    // folder, so nothing outside it is copied or deleted.
                    if(isInsideFolder(new File(Environment.getExternalStorageDirectory(), "Dailymotion Downloads"), fsource) && fsource.exists()) {
                        try {
                            copyFile(fsource, new File(publicFolder, fsource.getName()),context,manager);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Returning here keeps the source file when the copy throws, so the
                            // download is never deleted without a copy having been written.
                            return;
                        }
                        if (fsource.exists()) {
                            deleteDirectory(fsource,context);
                        }
                    }
                }
            }
        }
        // Deletes the source file, then tries its parent folder; File.delete fails on a folder
        // that still holds files, so the parent goes only with its last file. Example: with two
        // finished downloads in the folder, the first call removes just its file, and the second
        // removes its file and the now-empty folder.
        void deleteDirectory(File fsource,Context context) {
            if(fsource.exists()) {
                File parent=fsource.getParentFile();
                if(fsource.delete()){
                    if(parent.delete()){
                        Log.i("deleted","f");
                    }
                    // Sent whenever the file itself was deleted, whether or not the folder was, so
                    // the media index can drop the entry for the removed path.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fsource)));
                }
            }
        }
        // Copies src to dst, announces the new file to the media scanner and posts a notification;
        // manager must be non-null because both channel creation and notify go through it.
        void copyFile(File src, File dst,Context context,NotificationManager manager) throws IOException {
            // mkdirs creates every missing level, e.g. both "Public Downloader" and this
            // receiver's subfolder on the first copy.
            if (!dst.getParentFile().exists())
                dst.getParentFile().mkdirs();

            if (!dst.exists()) {
                dst.createNewFile();
            }

            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                // Writes from position 0 the number of bytes src held when its size was read;
                // FileOutputStream has already truncated dst, so older, longer content does not
                // remain after it.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                // The scan and notification follow only when both files are still present after
                // the transfer.
                if(src.exists() && dst.exists()){
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
                    // Channels exist only from Android O, and NotificationCompat ignores the
                    // channel id on older versions; creating the channel again with the same id on
                    // every copy is allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(chennelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        manager.createNotificationChannel(mChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chennelId)
                            .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                            .setOngoing(false)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentTitle("Downloaded "+dst.getName());
                    // A random id keeps each notification separate instead of replacing the
                    // previous one, so several finished copies each show their own entry.
                    manager.notify(new Random().nextInt(),builder.build());
                }
            } finally {
                // Closing in finally releases both channels even when opening dst or the transfer
                // throws; if opening src fails, both are still null and nothing is closed.
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    };
    /**
     * Same flow as the first receiver for the Facebook_COMPLETED action, reading from its own
     * storage-root folder and copying into a differently named public folder; its channel id
     * equals the one the third receiver uses.
     */
    private BroadcastReceiver fbReceiver=new BroadcastReceiver() {
        private NotificationManager manager;
        private static final String chennelId="teltetix.allsocialmediadownloader";
        private static final String channelName="Media Downloads";
        @Override
        public void onReceive(Context context, Intent intent) {
            manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            {
                if (intent.getAction().equals("com.pd.social.media.Facebook_COMPLETED")) {
                    Bundle b=intent.getExtras();
                    String file=b.getString("FileName");
                    File publicFolder=new File(Environment.getExternalStorageDirectory() + File.separator + "Public Downloader"+ File.separator + "Facebook Videos");
                    File fsource=new File(Environment.getExternalStorageDirectory() + File.separator + "Facebook Downloads"+ File.separator + file);
                    Log.i("CompletePath",fsource.getAbsolutePath());
                    if(isInsideFolder(new File(Environment.getExternalStorageDirectory(), "Facebook Downloads"), fsource) && fsource.exists()) {
                        try {
                            copyFile(fsource, new File(publicFolder, fsource.getName()),context,manager);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (fsource.exists()) {
                            deleteDirectory(fsource,context);
                        }
                    }
                }
            }
        }
        private void deleteDirectory(File fsource,Context context) {
            if(fsource.exists()) {
                File parent=fsource.getParentFile();
                if(fsource.delete()){
                    if(parent.delete()){
                        Log.i("deleted","f");
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fsource)));
                }
            }
        }
        void copyFile(File src, File dst,Context context,NotificationManager manager) throws IOException {
            if (!dst.getParentFile().exists())
                dst.getParentFile().mkdirs();

            if (!dst.exists()) {
                dst.createNewFile();
            }

            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                if(src.exists() && dst.exists()){
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(chennelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        manager.createNotificationChannel(mChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chennelId)
                            .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                            .setOngoing(false)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentTitle("Downloaded "+dst.getName());
                    manager.notify(new Random().nextInt(),builder.build());
                }
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    };

    /**
     * Same flow for the INSTAGRAM_COMPLETED action, but the manager and channel strings are locals
     * rather than fields; the channel id equals the second receiver's, so notifications from both
     * land in one channel.
     */
    private BroadcastReceiver  instaReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            {
                if (intent.getAction().equals("com.pd.social.media.INSTAGRAM_COMPLETED")) {
                    Bundle b=intent.getExtras();
                    String file=b.getString("FileName");
                    File publicFolder=new File(Environment.getExternalStorageDirectory() + File.separator + "Public Downloader"+ File.separator + "Instagram Downloads");
                    File fsource=new File(Environment.getExternalStorageDirectory() + File.separator + "Instagram Downloads"+ File.separator + file);
                    String s=fsource.getAbsolutePath();
                    Log.i("instaReceiver",s);
                    if(isInsideFolder(new File(Environment.getExternalStorageDirectory(), "Instagram Downloads"), fsource) && fsource.exists()) {
                        // Logged only after both checks passed, so a missing "Exist" line points
                        // at a rejected or absent file.
                        Log.i("instaReceiver","Exist"+s);
                        try {
                            copyFile(fsource, new File(publicFolder, fsource.getName()),context,manager);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (fsource.exists()) {
                            deleteDirectory(fsource,context);
                        }
                    }
                }
            }
        }

        void deleteDirectory(File fsource,Context context) {
            if(fsource.exists()) {
                File parent=fsource.getParentFile();
                if(fsource.delete()){
                    if(parent.delete()){
                        Log.i("deleted","f");
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fsource)));
                }
            }
        }

        void copyFile(File src, File dst,Context context,NotificationManager manager) throws IOException {
            if (!dst.getParentFile().exists())
                dst.getParentFile().mkdirs();

            if (!dst.exists()) {
                dst.createNewFile();
            }

            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                if(src.exists() && dst.exists()){
                    String chennelId="teltetix.allsocialmediadownloader";
                    String channelName="Media Downloads";
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(chennelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        manager.createNotificationChannel(mChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,chennelId)
                            .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                            .setOngoing(false)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentTitle("Downloaded "+dst.getName());
                    manager.notify(new Random().nextInt(),builder.build());
                }
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    };
    /**
     * Body of the rating prompt; it is inflated without a parent because setView hands it to
     * AppRate's own dialog.
     */
    private View getDialog() {
        return LayoutInflater.from(this).inflate(R.layout.rate,null);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
     * a sibling such as "Downloads2" does not pass as inside "Downloads". The folder itself also
     * fails, because its own path lacks the trailing separator, and any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Receivers are registered here and unregistered in onPause, both only on Android O and
     * later, so the two checks must stay matched.
     */
    @Override
    protected void onPostResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(instaReceiver, new IntentFilter("com.pd.social.media.INSTAGRAM_COMPLETED"));
            registerReceiver(fbReceiver, new IntentFilter("com.pd.social.media.Facebook_COMPLETED"));
            registerReceiver(dailyMotionReceiver,new IntentFilter("com.pd.social.media.DAILYMOTION_COMPLETED"));
        }
        super.onPostResume();
    }
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * why the version check here must equal the one in onPostResume.
     */
    @Override
    protected void onPause() {
        // Receivers are only registered on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(dailyMotionReceiver!=null){
                unregisterReceiver(dailyMotionReceiver);
            }
            if(fbReceiver!=null){
                unregisterReceiver(fbReceiver);
            }
            if(instaReceiver!=null){
                unregisterReceiver(instaReceiver);
            }
        }
        super.onPause();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById, which would otherwise find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // The SDK is initialized before the first ad request below.
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager=findViewById(R.id.mViewPage);
        mTabLayout= findViewById(R.id.tabs);

        Pager adapter=new Pager(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // The adapter must be attached first, because setupWithViewPager builds the tabs from the
        // adapter's pages and titles.
        mTabLayout.setupWithViewPager(mViewPager);

        AdView adView=findViewById(R.id.adView);
        AdRequest request=new AdRequest.Builder().build();
        adView.loadAd(request);
        // Loaded once per activity creation; onBackPressed can show it only after this load
        // completes.
        myAd=new InterstitialAd(this);    //intialize ad
        myAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adReq=new AdRequest.Builder().build();
        myAd.loadAd(adReq);

        // monitor() counts this launch, and the prompt then appears only once at least 2 days have
        // passed since install and the app has been launched 3 times; after "remind me later" it
        // waits 2 more days.
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setView(getDialog())
                .setTitle("Enjoying Social Downloader ?")
                .setMessage("")
                .monitor();
        // Must follow monitor() so the launch just counted is included in the check.
        AppRate.showRateDialogIfMeetsConditions(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView =  findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then shows the interstitial if it has finished
        // loading, and only otherwise leaves the screen; while an ad stays loaded, back shows it
        // rather than exiting.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(myAd.isLoaded()){
            myAd.show();
        }
        else
            super.onBackPressed();

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Sends a plain-text message with this app's store address, built from the package name,
        // to whatever app handles ACTION_SEND.
        if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey ! check out this awesome Social Media Video Downloader app at: https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.nav_send) {
            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        // Every item, including ones not matched above, closes the drawer and returns true, which
        // marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
