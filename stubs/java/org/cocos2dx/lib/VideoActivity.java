/*
 * Stand-in for the cocos2d-x engine's VideoActivity: plays ms_strVideoFile in a VideoView,
 * in ms_strOrientation ("portrait", else landscape), and finishes when the video ends.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

public class VideoActivity extends Activity {
    public static String ms_strVideoFile = "";
    public static String ms_strOrientation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation("portrait".equals(ms_strOrientation)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath(ms_strVideoFile);
        videoView.start();
    }
}
