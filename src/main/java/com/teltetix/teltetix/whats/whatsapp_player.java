/*
 * A full-screen viewer for one media file whose path comes in the "path" extra. A path ending in
 * mp4 plays in a VideoView with playback controls, and the activity closes when playback ends. Any
 * other path is decoded as an image.
 */
package com.teltetix.teltetix.whats;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.teltetix.teltetix.R;

public class whatsapp_player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_whatsapp_player);
        this.setTitle("Recent Media");
        ImageView bigImg = findViewById(R.id.bigImg);
        VideoView bigVideo = findViewById(R.id.bigVid);

        Intent i = getIntent();
        if (i.getExtras() != null) {
            String path = i.getExtras().getString("path");
            // Only the ending is checked, so a name ending in "mp4" without a dot also counts as
            // video.
            if (path.endsWith("mp4")) {
                bigVideo.setVideoPath(path);
                MediaController mediaController = new MediaController(this);
                bigVideo.setMediaController(mediaController);
                mediaController.setAnchorView(bigVideo);
                bigImg.setVisibility(View.GONE);
                bigVideo.start();
                bigVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        finish();
                    }
                });
            } else {
                // BitmapFactory decodes the whole file at once; a file it cannot decode gives null
                // and leaves the image view empty.
                bigImg.setImageBitmap(BitmapFactory.decodeFile(path));
                bigVideo.setVisibility(View.GONE);
            }
        }
    }
}
