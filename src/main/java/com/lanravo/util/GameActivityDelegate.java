/*
 * Hosts a game's view on a private virtual display and draws it back onto the screen with OpenGL,
 * so the same frames can also be copied to a video encoder surface. A single shared delegate
 * follows the activity's lifecycle and content calls. onCreate sets up a GLSurfaceView, and
 * setContentView puts the game view in a holder that a Presentation later moves onto the virtual
 * display, with an overlay view forwarding input to that holder. On the GL thread, the renderer
 * creates the virtual display and a SurfaceTexture, then blits each new frame to the screen and,
 * while recording, to a WindowSurface. Local broadcasts start and stop recording, and their GL
 * work is queued onto the renderer thread.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.LanravoActivityInterface;
import com.lanravo.sync.YojimboSyncBridge;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shared by every activity that calls getInstance, and listens for GLSurfaceView layout changes so
 * the hidden game holder keeps the same vertical bounds.
 */
public class GameActivityDelegate implements View.OnLayoutChangeListener {

    private static final String TAG = "LanravoActivity";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";

    /**
     * Lives for the whole process, so state such as the handler thread, virtual display and EGL
     * objects carries over from one activity to the next.
     */
    private static GameActivityDelegate sInstance = null;
    private Handler mHandler;
    /**
     * Set in onResume and onPause and read in onRestart to measure paused time; the stop-recording
     * runnable resets it to 0.
     */
    private long mPauseTime;
    /**
     * True only between onResume and onPause; the broadcast receiver drops every intent while it
     * is false.
     */
    private boolean mIsRunning;
    private static boolean mIsSyncMatchInProgress = false;

    private GLSurfaceView mGLSurfaceView;
    private ViewGroup mGameViewHolder;
    private View mGameView;
    private GamePresentation mGamePresentation;
    /**
     * Scales raw input-device coordinates to screen pixels and is applied to each touch event
     * before it is forwarded.
     */
    private Matrix mEventMatrix = new Matrix();
    private EventForwardingView mEventForwardingView;
    /**
     * Virtual display size ordered by orientation, filled in by createVirtualDisplay;
     * mHeightPixels is also the SurfaceTexture buffer height.
     */
    private int mWidthPixels, mHeightPixels;
    private IntentFilter mIntentFilter;
    /**
     * Once true, onCreate returns early and content calls go straight to the activity, so the
     * singleton stays in this mode for good.
     */
    private boolean mPassThrough = false;
    private WeakReference<Activity> mGameActivity;
    private ActivityBroadcastReceiver mBroadcastReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private VirtualDisplay mVirtualDisplay;

    // Display variables
    private double mDisplayFps;
    /**
     * Grows by each stop/restart gap in nanoseconds and is reset to 0 when recording stops.
     */
    private long mPresentationTimeDelta;
    private long mRefreshPeriodNanos;

    // Recording variables
    @SuppressWarnings("FieldCanBeLocal")
    private EglCore mEglCore;
    /**
     * Encoder frame size: the width comes from the broadcast, and the height is derived from the
     * GL view's aspect ratio.
     */
    private int mVideoHeight, mVideoWidth;
    /**
     * Counts every frame drawn to the screen; its low bit halves the recording rate on fast
     * displays.
     */
    private long mFrameNum;
    private WindowSurface mRecordingWindowSurface;

    /**
     * These three are captured in the context factory so onDrawFrame can make the GLSurfaceView's
     * surface current again after drawing into the encoder surface.
     */
    private EGL10 mEGL10;
    private EGLDisplay mEGLDisplay;
    private EGLContext mDrawingContext;

    /**
     * Receives the virtual display's frames into the external texture mTextureId.
     */
    private SurfaceTexture mVDSurfaceTexture;
    private FullFrameRect mFullFrameBlit;
    private final float[] mTempMatrix = new float[16];
    private int mTextureId;

    /**
     * Set on the UI thread and read on the GL thread, hence volatile; until it is true,
     * onDrawFrame only discards frames.
     */
    private volatile boolean mIsDrawing;
    /**
     * Written from the main thread by the receiver and from the GL thread, hence volatile.
     */
    private volatile boolean mIsRecording;
    private boolean mOpenGLInited = false;

    private GameActivityDelegate() {
    }

    /**
     * Creates the delegate on first use, and on every call rebinds it to the given activity, so
     * the most recent caller owns it; the weak reference does not keep a finished activity alive.
     */
    public static synchronized GameActivityDelegate getInstance(Activity gameActivity) {
        if (sInstance == null) {
            sInstance = new GameActivityDelegate();
        }
        sInstance.mGameActivity = new WeakReference<>(gameActivity);
        return sInstance;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Copies the GLSurfaceView's new top and bottom so the holder and the input overlay match
        // its height.
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mEventForwardingView.setBottom(bottom);
    }

    /**
     * Must run before setContentView, which uses the GLSurfaceView created here. The exceptions
     * check is skipped once pass-through is set.
     */
    @TargetApi(20)
    public void onCreate() {
        if (mPassThrough) {
            return;
        }

        ///////////////////////////////////
        // Step 1: Check for exceptions
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
            // Replays are not supported on these LG devices, so pass this activity directly.
            mPassThrough = true;
        } else if (Build.VERSION.SDK_INT < 21) {
            // Replays need SDK 21+.
            mPassThrough = true;
        } else if (!mGameActivity.get().getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
            // No transient activity flag: keep handling this activity
            mPassThrough = false;
        } else {
            mPassThrough = false;
        }

        ////////////////////////////////
        // Step 2: Register for broadcasts from other activities
        if (!mPassThrough) {
            // An activity that replaces one not yet destroyed takes over its receiver.
            LocalBroadcastManager.getInstance(mGameActivity.get()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = new ActivityBroadcastReceiver();
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.lanravo.replay.recording.new_recording_surface");
            mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
            LocalBroadcastManager.getInstance(mGameActivity.get().getApplicationContext())
                    .registerReceiver(mBroadcastReceiver, mIntentFilter);

            // The handler thread is created once and reused; SurfaceTexture frame callbacks are
            // delivered on it.
            if(mHandler == null){
                HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
                thread.start();
                mHandler = new Handler(thread.getLooper());
            }

            mGLSurfaceView = new GLSurfaceView(mGameActivity.get().getApplicationContext());
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Keeping the EGL context across pauses lets the texture, blitter and virtual display
            // survive where the device allows it.
            mGLSurfaceView.setPreserveEGLContextOnPause(true);
            mGLSurfaceView.setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
                private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

                @Override
                public EGLContext createContext(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig) {
                    LanravoPreferences.instance();
                    mEGL10 = egl10;
                    mEGLDisplay = eglDisplay;
                    int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                    mDrawingContext = egl10.eglCreateContext(
                            eglDisplay,
                            eglConfig,
                            EGL10.EGL_NO_CONTEXT,
                            attribList);

                    return mDrawingContext;
                }

                @Override
                public void destroyContext(EGL10 egl10, EGLDisplay eglDisplay, EGLContext eglContext) {
                    egl10.eglDestroyContext(eglDisplay, eglContext);
                    mFullFrameBlit = null;
                    mIsDrawing = false;
                    mIsRecording = false;

                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
            });

            GameRenderer mGameRenderer = new GameRenderer();
            mGLSurfaceView.setRenderer(mGameRenderer);
            // Frames are drawn only when onFrameAvailable asks for a render, that is, when the
            // virtual display has produced a new frame.
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    @SuppressWarnings("deprecation")
    private void createVirtualDisplay(boolean isHorizontal) {

        // We now have the activity and GLSurfaceView, so create the VirtualDisplay
        if (mVirtualDisplay != null) {
            return;
        }

        DisplayManager dm = (DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE);
        Display display = dm.getDisplay(0);
        Point realSize = new Point();
        display.getRealSize(realSize);

        // Get the real size for the raw dimensions, without UI rendered over the top
        mWidthPixels = realSize.x;
        int heightPixels = realSize.y;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        mDisplayFps = display.getRefreshRate();
        // For a 60 Hz display this is round(1e9 / 60) = 16666667 ns.
        mRefreshPeriodNanos = Math.round(((double) 1000000000 / mDisplayFps));

        // For 1080x1920 metrics, landscape gives mWidthPixels 1920 and mHeightPixels 1080, and
        // portrait gives the reverse.
        if (isHorizontal) {
            mWidthPixels = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            mHeightPixels = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        } else {
            mWidthPixels = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            mHeightPixels = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        }

        // Sets up the input size and adjusts the overlay view with an appropriate transform matrix
        final int[] deviceIds = InputDevice.getDeviceIds();
        InputDevice inputDevice = findTouchScreenDevice(deviceIds);
        if (inputDevice == null) {
            inputDevice = findDeviceWithMotionRanges(deviceIds);
        }

        if (inputDevice != null) {

            InputDevice.MotionRange xRange = inputDevice.getMotionRange(MotionEvent.AXIS_X);
            InputDevice.MotionRange yRange = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
            InputDevice.MotionRange mrX, mrY;

            // Pairs the raw axis with the larger maximum with the longer screen side. For example,
            // a landscape layout on a panel reporting X max 1079 and Y max 2339 takes its x range
            // from AXIS_Y.
            if (isHorizontal) {
                if (xRange.getMax() > yRange.getMax()) {
                    mrX = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    mrY = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    mrX = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    mrY = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            } else {
                if (yRange.getMax() > xRange.getMax()) {
                    mrX = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    mrY = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                } else {
                    mrX = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    mrY = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                }
            }
            // The maximum is the last raw coordinate, so the range holds max + 1 values. For
            // example, a width of 1920 over a max of 1919 gives 1.0, and a width of 1080 over a
            // max of 4095 gives 1080 / 4096 ≈ 0.264.
            float xScale = mWidthPixels / (mrX.getMax() + 1);
            float yScale = heightPixels / (mrY.getMax() + 1);
            mEventMatrix.setScale(xScale, yScale);
        }

        // The display starts with no surface; onSurfaceChanged attaches the SurfaceTexture's
        // surface. The presentation flag lets a Presentation use it.
        mVirtualDisplay = dm.createVirtualDisplay("lanravo",
                mWidthPixels, heightPixels, displayMetrics.densityDpi, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
    }

    /**
     * Returns the first device whose source bits include a touchscreen, or null if there is none.
     */
    private InputDevice findTouchScreenDevice(int[] deviceIds) {
        for (int id : deviceIds) {
            InputDevice inputDevice = InputDevice.getDevice(id);
            int sources = inputDevice.getSources();
            if ((sources & InputDevice.SOURCE_TOUCHSCREEN) != 0) {
                return inputDevice;
            }
        }

        return null;
    }

    /**
     * Returns the first device with a non-empty list of motion ranges, or null.
     */
    private InputDevice findDeviceWithMotionRanges(int[] deviceIds) {
        for (int id : deviceIds) {
            InputDevice inputDevice = InputDevice.getDevice(id);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                return inputDevice;
            }
        }

        return null;
    }

    public static void setIsSyncMatchInProgress(boolean isSyncMatch) {
        mIsSyncMatchInProgress = isSyncMatch;
    }

    @TargetApi(21)
    public void onResume() {
        // onResume records the time too, so onRestart, which runs before it, still sees the
        // onPause time.
        mPauseTime = System.nanoTime();

        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }

        // Informs the sync bridge only while a sync match is flagged through
        // setIsSyncMatchInProgress.
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }

        ContraUtils.log(TAG, "d", "RESUME");

        mIsRunning = true;
    }

    /**
     * Synchronized on the delegate, the same lock the stop-recording runnable holds while it
     * resets the timing fields.
     */
    public synchronized void onPause() {
        mIsRunning = false;
        mPauseTime = System.nanoTime();

        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }

        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }

        ContraUtils.log(TAG, "d", "PAUSE");
    }

    public void onStop() {
        ContraUtils.log(TAG, "d", "STOP");
    }

    @TargetApi(21)
    public void onRestart() {
        if (!mPassThrough) {
            // Track the time since paused
            mPresentationTimeDelta += (System.nanoTime() - mPauseTime);

            // Restore input focus to the game view
            mGameView.requestFocus();
        }
    }

    /**
     * Outside pass-through, the activity shows only the GLSurfaceView plus an input overlay. The
     * game view goes into a holder that the presentation later moves onto the virtual display.
     */
    public void setContentView(View view) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(view);
            return;
        }

        mGameView = view;

        FrameLayout frameLayout = new FrameLayout(mGameActivity.get());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Placeholder view that holds the game view
        FrameLayout gameViewHolder = new FrameLayout(mGameActivity.get());
        gameViewHolder.setLayoutParams(params);
        gameViewHolder.addView(mGameView);
        mGameViewHolder = gameViewHolder;

        // This is so we can forward any input to the game view, which is on a virtual display
        mEventForwardingView = new EventForwardingView(mGameActivity.get());

        // Adding the GL view starts its surface callbacks, which create the virtual display and
        // post the presentation.
        frameLayout.addView(mGLSurfaceView);
        ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(frameLayout);
        // Added as a second content view so it sits above the GL view and receives the input.
        mGameActivity.get().addContentView(mEventForwardingView, params);
        mEventForwardingView.setScaleY(1f);

        mGLSurfaceView.addOnLayoutChangeListener(this);

        GameUtils.gameIsReady();
        mGameView.requestFocus();
    }

    public void setContentView(int layoutResID) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(layoutResID);
        } else {
            // Inflating with a null parent means the root's layout_ attributes are not applied.
            setContentView(mGameActivity.get().getLayoutInflater().inflate(layoutResID, null));
        }
    }

    public View findViewById(int id) {
        if (mPassThrough) {
            return ((LanravoActivityInterface) mGameActivity.get()).findViewByIdInternal(id);
        } else {
            // Searches the game holder because the game view is not part of the activity's own
            // view tree.
            return mGameViewHolder.findViewById(id);
        }
    }

    @TargetApi(21)
    public void onDestroy() {
        // An activity destroyed after its replacement's onCreate leaves the delegate to it.
        if (!mGameActivity.get().isDestroyed()) {
            return;
        }
        // Dismisses the presentation, drops the view references and receiver, and clears the
        // activity. getInstance must run again before any other call. The virtual display, EGL
        // objects and handler thread are kept.
        if(mGamePresentation != null){
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }
        mGameViewHolder = null;
        mGLSurfaceView = null;
        mEventForwardingView = null;
        LocalBroadcastManager.getInstance(mGameActivity.get()).unregisterReceiver(mBroadcastReceiver);
        mGameActivity = null;
    }

    private static void drawExtra(GL10 gl, long frameNum, int width, int scissorSize, int height) {
        // Rendering logic: set the scissor box to a fraction of the current size.
        // The scissor box is relative to the lower-left corner of the surface,
        // not the top-left corner of the surface.  This means that to put
        // our box in the upper-left corner we have to subtract the box
        // height from the vertical position.
        int range = 4;
        long phase = (frameNum >> 29) % range;
        if (phase != 0) {
            gl.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            gl.glScissor(scissorSize / 2, height - (int)(scissorSize * 1.5), width, scissorSize);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glDisable(GL10.GL_SCISSOR_TEST);
        }
    }

    /**
     * Runs on the GLSurfaceView's render thread, apart from onFrameAvailable, which runs on
     * mHandler's thread.
     */
    class GameRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mOpenGLInited = true;
            // Cleared so onSurfaceChanged creates a new SurfaceTexture for this surface. The
            // blitter and its texture are rebuilt only after destroyContext has cleared them.
            mVDSurfaceTexture = null;

            if (mFullFrameBlit == null) {
                // Set up the texture blitter used for on-screen display and recording.
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
            }
        }

        @SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
        @TargetApi(21)
        @RequiresApi(api = 21)
        @Override
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            // A square surface counts as portrait, so the virtual display is created in portrait
            // shape.
            boolean portrait = width <= height;
            if (mVirtualDisplay == null) {
                createVirtualDisplay(!portrait);
            }

            if (mVDSurfaceTexture == null) {
                // The SurfaceTexture is tied to the blitter's external texture, and its buffer
                // uses the oriented size. Its surface becomes the virtual display's output, and
                // frame callbacks go to mHandler.
                mVDSurfaceTexture = new SurfaceTexture(mTextureId);
                mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mHeightPixels);
                final Surface surface = new Surface(mVDSurfaceTexture);
                mVirtualDisplay.setSurface(surface);
                mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
            }

            if (mGamePresentation == null) {
                // Presentation and view changes are posted to the UI thread; mIsDrawing is set
                // last so onDrawFrame starts blitting only after the presentation is shown.
                mGLSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        mGameViewHolder.setRight(width);
                        mGameViewHolder.setBottom(height);
                        mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());
                        int[] hostLocation = new int[2];
                        mGLSurfaceView.getLocationInWindow(hostLocation);
                        // Moves the overlay by the negative of the GL view's offset in the window,
                        // and the next line gives it the holder's height.
                        mEventForwardingView.setTranslationX(-hostLocation[0]);
                        mEventForwardingView.setTranslationY(-hostLocation[1]);
                        mEventForwardingView.setBottom(mEventForwardingView.getTop() + mGameViewHolder.getHeight());

                        mGamePresentation.show();
                        mGameView.requestFocus();
                        mIsDrawing = true;
                    }
                });
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            // Latches and discards the pending frame so the virtual display's output keeps moving
            // while setup finishes.
            if (!mIsDrawing) {
                // We will get called when the surface is being created. Let's not do anything until everything is setup.
                mVDSurfaceTexture.updateTexImage();
                return;
            }

            long timestamp = mVDSurfaceTexture.getTimestamp();

            int heightPixels = mGLSurfaceView.getHeight();

            try {
                // If we aren't recording, still update the texture and blit the GL content to the screen.
                //
                // The flow goes: grab an image from the virtual display, then copy it to the
                // recording input surface.
                mVDSurfaceTexture.updateTexImage();
                mVDSurfaceTexture.getTransformMatrix(mTempMatrix);
                // The viewport width is the virtual display width, and the height is the GL view's
                // current height.
                gl.glViewport(0, 0, mWidthPixels, heightPixels);
                mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                gl.glFlush();

                // Below 48 Hz every frame is recorded; otherwise only even-numbered frames are, so
                // 60 Hz records about 30 frames per second.
                if(mIsRecording && (mDisplayFps < 48.0 || (mFrameNum & 0x01) == 0)) {
                    if (mRecordingWindowSurface != null) {
                        // Make this surface current and send the frame
                        EGLSurface savedSurface = mEGL10.eglGetCurrentSurface(EGL10.EGL_DRAW);

                        mRecordingWindowSurface.makeCurrent();
                        mRecordingWindowSurface.setPresentationTime(timestamp);
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                        mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                        mRecordingWindowSurface.swapBuffers();

                        mEGL10.eglMakeCurrent(mEGLDisplay, savedSurface, savedSurface, mDrawingContext);
                    }
                }

                // Skipped when the frame throws, and the exception is logged so the render thread
                // keeps running.
                mFrameNum++;
            } catch (RuntimeException ex) {
                // Log when error occurs
                ContraUtils.log(TAG, "e", ex, "drawing a replay frame");
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The view is null after onDestroy, so late frames are dropped.
            if (mGLSurfaceView != null) {
                mGLSurfaceView.requestRender();
            }
        }
    }

    /**
     * A transparent overlay in the activity that passes every kind of input to the game holder on
     * the virtual display. Touch events are transformed in place by mEventMatrix first, which
     * changes the caller's event object.
     */
    private class EventForwardingView extends View {

        public EventForwardingView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            event.transform(mEventMatrix);
            return mGameViewHolder.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchDragEvent(DragEvent event) {
            return mGameViewHolder.dispatchDragEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mGameViewHolder.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEventPreIme(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mGameViewHolder.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchUnhandledMove(View focused, int direction) {
            return mGameViewHolder.dispatchUnhandledMove(focused, direction);
        }
    }

    /**
     * Shows the game holder on the virtual display and sends its key events back to the activity,
     * always reporting them as handled.
     */
    private class GamePresentation extends Presentation {

        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
            mGameActivity.get().dispatchKeyEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyDown(keyCode, event);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
            mGameActivity.get().onKeyUp(keyCode, event);
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A view can have only one parent, so the holder is detached before it becomes the
            // dialog's content. It is then sized to the GL view and made non-cancelable.
            ViewParent mGameViewParent = mGameViewHolder.getParent();
            if (mGameViewParent instanceof ViewGroup) {
                ((ViewGroup) mGameViewParent).removeView(mGameViewHolder);
            }

            setContentView(mGameViewHolder);
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mGLSurfaceView.getHeight());
            mGameViewHolder.setRight(mGLSurfaceView.getWidth());
            setCancelable(false);
        }
    }

    /**
     * Handles the two recording actions registered in onCreate.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (!mIsRunning) {
                // Ignore broadcasts while this activity is not running.
                return;
            }

            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                // Runs on the GL thread because the EglCore shares the context current there,
                // which lets the encoder surface read the same texture.
                mGLSurfaceView.queueEvent(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    @Override
                    public void run() {

                        try {
                            // This is called from the GL thread, to make sure it happens at an
                            // appropriate point in the rendering.
                            Surface mediaSurface = intent.getParcelableExtra("surface");
                            if (mEglCore == null) {
                                // Created once and reused for later recordings.
                                mEglCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
                            }

                            mRecordingWindowSurface = new WindowSurface(mEglCore, mediaSurface, false);

                            Point videoSize = intent.getParcelableExtra("surface_size");

                            // For example, a width of 720 on a 1080x2340 view gives 720 × 2340 /
                            // 1080 = 1560, and 1560 / 16 = 97.5 rounds to 98, so the height
                            // becomes 1568.
                            videoSize.y = (int) ((double) videoSize.x * mGLSurfaceView.getHeight() / mGLSurfaceView.getWidth());
                            videoSize.y = (int) Math.round((double) videoSize.y / 16.0) * 16; // Must be a multiple of 16
                            mVideoWidth = videoSize.x;
                            mVideoHeight = videoSize.y;

                            // Set last so onDrawFrame starts encoding only after the surface and
                            // size are ready.
                            mIsRecording = true;
                        } catch (RuntimeException ex) {
                            ContraUtils.log(TAG, "e", ex, "starting a replay recording");
                        }
                    }
                });

            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {

                // Clears the flag at once so the next frame skips the encoder, then queues release
                // of the EGL surface onto the GL thread, which owns it.
                if (!mIsRecording) {
                    return;
                }

                mIsRecording = false;

                mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Holds the same lock as onPause while it resets the pause and delta
                        // counters and drops the recording surface.
                        synchronized (GameActivityDelegate.this) {
                            mPauseTime = 0;
                            mPresentationTimeDelta = 0;

                            if (mRecordingWindowSurface != null) {
                                mRecordingWindowSurface.release();
                            }

                            mRecordingWindowSurface = null;
                        }

                    }
                });
            }
        }
    }
}
