package com.lanravo.util;

import android.media.MediaPlayer;

/**
 * A MediaPlayer for one replay video that also remembers the video's address, whether it is shown
 * full screen, and whether it has been prepared.
 */
public class MyMediaPlayer extends MediaPlayer {

    /**
     * Only stored; setting the address does not hand it to the player, so setDataSource is still
     * needed to load the video.
     */
    private String mVideoURI;
    private boolean mFullScreen;
    private boolean mIsPrepared;

    public String getVideoURI() {
        return mVideoURI;
    }

    public void setVideoURI(String videoURI) {
        mVideoURI = videoURI;
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public void setIsPrepared(boolean isPrepared) {
        mIsPrepared = isPrepared;
    }
}
