/*
 * Stand-in for com.android.grafika.gles.FullFrameRect (Grafika's full-screen textured quad, sample
 * code that is not a published library): a renderer can't run here, so this is a plain stand-in
 * with the members util/GameActivityDelegate uses; it draws nothing.
 */
package com.android.grafika.gles;

public class FullFrameRect {

    private static int sNextTextureId = 1;

    public FullFrameRect(Texture2dProgram program) {
    }

    /**
     * Hands out a new texture name (no GL texture is made).
     */
    public int createTextureObject() {
        synchronized (FullFrameRect.class) {
            return sNextTextureId++;
        }
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
