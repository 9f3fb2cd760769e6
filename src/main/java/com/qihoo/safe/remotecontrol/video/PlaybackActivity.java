/*
 * Shows a full-screen VideoView, built in code without a layout, that plays the intent's data URI
 * with the standard playback controls.
 */
package com.qihoo.safe.remotecontrol.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose URI the ACTION_VIEW intent carries.
 */
public class PlaybackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(getIntent().getData());
        // VideoView remembers a start requested before the media is prepared, and playback begins
        // once preparation ends.
        videoView.start();
    }
}
