/*
 * Stand-in for com.android.grafika.gles.WindowSurface (Grafika's EGL window surface, sample code
 * that is not a published library): a renderer can't run here, so this is a plain stand-in with
 * the members util/GameActivityDelegate uses; it draws nothing.
 */
package com.android.grafika.gles;

import android.view.Surface;

public class WindowSurface {

    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void swapBuffers() {
    }

    /**
     * Releases the surface handed in, if the constructor was asked to.
     */
    public void release() {
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
