package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.lanravo.LanravoActivityInterface;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

import java.io.File;
import java.io.IOException;

/**
 * Records the replay video of a match. The game runs inside a Lanravo game activity, whose
 * GameActivityDelegate draws every frame of the game and, while recording, also draws it into a
 * surface it is given. This class makes that surface (the input of an H.264 MediaRecorder writing an
 * MP4 file), hands it to the game activity by the local broadcast
 * ACTION_NEW_RECORDING_SURFACE once that activity is running, and ends the recording with
 * ACTION_STOP_RECORDING. Since the game draws into the SDK's own display, no screen-capture
 * permission is needed.
 * <p/>
 * Only a match the server marks with record_replay is recorded, and only on API 21 and later,
 * where the delegate records at all.
 */
public class ReplayUtil {

    private static final String TAG = "ReplayUtil";

    static final String ACTION_NEW_RECORDING_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    static final String ACTION_STOP_RECORDING = "com.lanravo.replay.recording.stop_recording_service";
    static final String EXTRA_SURFACE = "surface";
    static final String EXTRA_SURFACE_SIZE = "surface_size";

    static final String REPLAY_DIRECTORY = "replays";
    private static final int VIDEO_WIDTH = 720;
    // The delegate sends every other frame of a 60 Hz display.
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * 2,000,000 bits per second, about 250 KB per second or 15 MB per minute of replay.
     */
    private static final int VIDEO_BIT_RATE = 2000000;

    private static MediaRecorder sRecorder;
    private static File sReplayFile;
    private static Application sApplication;
    private static Application.ActivityLifecycleCallbacks sWaitForGame;

    /**
     * Starts recording the match that is about to be played in the game activity.
     *
     * @param activity the activity starting the game, or for Unity, the Unity activity
     */
    public static synchronized void startReplay(Activity activity, Match match, Tournament tournament) {
        if (activity == null || match == null || !match.getRecordReplay()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ContraUtils.log(TAG, "d", "No replay recorded for this match");
            return;
        }
        // A recording left running by a match that never ended is closed first.
        stopReplay();

        Point videoSize = getVideoSize(activity);
        // Named by match id in the cache directory, so recording the same match again overwrites
        // its earlier file.
        File replayFile = new File(new File(activity.getCacheDir(), REPLAY_DIRECTORY), match.getId() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        Surface surface;
        try {
            replayFile.getParentFile().mkdirs();
            configure(recorder, videoSize, replayFile);
            recorder.prepare();
            // The input surface exists only after prepare() and must be taken before start();
            // taking it earlier throws.
            surface = recorder.getSurface();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Could not start the replay of match " + match.getId());
            // A failed start leaves no recorder open and no partial file behind, and the static
            // state keeps the values from before, which stopReplay has already cleared.
            recorder.release();
            replayFile.delete();
            return;
        }
        // Set only after start succeeded, so a non-null sRecorder always means a running recorder
        // that stopReplay must stop.
        sRecorder = recorder;
        sReplayFile = replayFile;
        ContraUtils.log(TAG, "i", "Recording the replay of match " + match.getId() + " to " + replayFile);

        final Intent surfaceIntent = new Intent(ACTION_NEW_RECORDING_SURFACE);
        surfaceIntent.putExtra(EXTRA_SURFACE, surface);
        surfaceIntent.putExtra(EXTRA_SURFACE_SIZE, videoSize);
        // sApplication is set here, in the same synchronized call as sRecorder, so stopReplay
        // never finds a recorder without an application to broadcast through.
        sendToGameActivityWhenRunning(activity.getApplication(), surfaceIntent);
    }

    /**
     * Ends the recording, if one is running, and closes the replay file.
     */
    public static synchronized void stopReplay() {
        // A surface still waiting for its game activity is dropped, so it never reaches the game
        // activity of a later match.
        if (sWaitForGame != null) {
            sApplication.unregisterActivityLifecycleCallbacks(sWaitForGame);
            sWaitForGame = null;
        }
        if (sRecorder == null) {
            return;
        }
        // Sent synchronously, so the game activity stops drawing into the surface before the
        // recorder is stopped.
        LocalBroadcastManager.getInstance(sApplication).sendBroadcastSync(new Intent(ACTION_STOP_RECORDING));
        try {
            sRecorder.stop();
            ContraUtils.log(TAG, "i", "Replay saved to " + sReplayFile);
        } catch (RuntimeException e) {
            // Stopping fails when no frame was recorded; the file is then unusable.
            ContraUtils.log(TAG, "e", e, "No replay recorded to " + sReplayFile);
            sReplayFile.delete();
        }
        // Released even when stop() failed. Clearing the statics makes a second call a no-op.
        sRecorder.release();
        sRecorder = null;
        sReplayFile = null;
    }

    /**
     * A SURFACE video source needs API 21; startReplay's version check is what makes this call
     * valid.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void configure(MediaRecorder recorder, Point videoSize, File replayFile) {
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoSize.x, videoSize.y);
        recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
        recorder.setOutputFile(replayFile.getAbsolutePath());
    }

    /**
     * The video keeps the screen's proportions at VIDEO_WIDTH wide, with the height rounded to a
     * multiple of 16, as the delegate sizes the frames it draws.
     */
    private static Point getVideoSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Rounded to a multiple of 16, as in the class comment. A 1080x1920 portrait screen gives
        // 720 * 1920 / 1080 = 1280, already 80 * 16, so 720x1280. A 1920x1080 landscape screen
        // gives 405, and 405 / 16 = 25.3 rounds to 25, so 720x400.
        int height = (int) Math.round((double) VIDEO_WIDTH * metrics.heightPixels / metrics.widthPixels / 16.0) * 16;
        return new Point(VIDEO_WIDTH, height);
    }

    /**
     * The delegate drops broadcasts while its activity is not running, and the game activity is
     * only being started, so the surface is sent once a Lanravo game activity has resumed.
     */
    private static void sendToGameActivityWhenRunning(final Application application, final Intent intent) {
        sApplication = application;
        sWaitForGame = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Other activities that resume first, such as the SDK's own screens, are passed
                // over. Only the first Lanravo game activity to resume gets the surface.
                if (!(activity instanceof LanravoActivityInterface)) {
                    return;
                }
                // Runs on the main thread while stopReplay may run on another, so sWaitForGame is
                // cleared under the same lock.
                synchronized (ReplayUtil.class) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    sWaitForGame = null;
                }
                // Posted, so it arrives after the delegate's own onResume has run.
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(sWaitForGame);
    }
}
