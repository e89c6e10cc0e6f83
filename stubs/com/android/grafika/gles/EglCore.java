/*
 * Stand-in for com.android.grafika.gles.EglCore (Grafika's EGL display/context holder, sample code
 * that is not a published library): a renderer can't run here, so this is a plain stand-in with
 * the members util/GameActivityDelegate uses; it makes no EGL calls.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;

public class EglCore {

    /**
     * Asks for a context whose surfaces can feed a video encoder.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(EGLContext sharedContext, int flags) {
    }
}
