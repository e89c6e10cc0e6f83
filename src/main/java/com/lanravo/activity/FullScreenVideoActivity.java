/*
 * A caller passes a remote video address to showRemoteVideo, which stores it in the intent under
 * EXTRA_VIDEO_URI and starts this activity. onCreate reads it back and hands it to a VideoView
 * that fills a black frame. The VideoControllerView drives that VideoView through an adapter:
 * every control forwards to the view except the full-screen pair, which reports full screen and
 * closes the activity. Playback starts only once the video is prepared. The controller is shown at
 * that point and again on each tap of the frame.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.lanravo.util.VideoControllerView;

/**
 * Plays one replay video over the whole screen, with the same controller as the replay screen.
 * Its full-screen button closes it.
 */
public class FullScreenVideoActivity extends Activity {

    /**
     * Key under which showRemoteVideo stores the address as a string and onCreate reads it back;
     * both ends must use this same key.
     */
    private static final String EXTRA_VIDEO_URI = "com.lanravo.video_uri";

    private VideoView mVideoView;
    private VideoControllerView mController;

    public static void showRemoteVideo(Activity activity, String videoUri) {
        Intent intent = new Intent(activity, FullScreenVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URI, videoUri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below adds content, which is why
        // this comes first; the flag then hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        mController = new VideoControllerView(this);
        mController.setMediaPlayer(new VideoControllerView.MediaPlayerControl() {
            @Override
            public void start() {
                mVideoView.start();
            }

            @Override
            public void pause() {
                mVideoView.pause();
            }

            @Override
            public int getDuration() {
                return mVideoView.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return mVideoView.getCurrentPosition();
            }

            @Override
            public void seekTo(int position) {
                mVideoView.seekTo(position);
            }

            @Override
            public boolean isPlaying() {
                return mVideoView.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return mVideoView.getBufferPercentage();
            }

            @Override
            public boolean canPause() {
                return mVideoView.canPause();
            }

            @Override
            public boolean canSeekBackward() {
                return mVideoView.canSeekBackward();
            }

            @Override
            public boolean canSeekForward() {
                return mVideoView.canSeekForward();
            }

            @Override
            public boolean isFullScreen() {
                // Always true, so the controller is told it is already in full screen; leaving
                // full screen is done by finishing below.
                return true;
            }

            @Override
            public void toggleFullScreen() {
                // Back to the replay screen, which sets its own players up again.
                finish();
            }
        });

        mController.setAnchorView(root);

        // Playback and the controller wait for the prepared callback; both listeners are set
        // before setVideoURI at the end, which starts loading the video.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoView.start();
                mController.show();
            }
        });
        // A tap anywhere on the frame calls show on the controller, as the prepared callback does.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.show();
            }
        });

        mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URI)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused whenever the activity leaves the front.
        mVideoView.pause();
    }
}
