/*
 * Stand-in for com.android.grafika.gles.Texture2dProgram (Grafika's GL shader program, sample code
 * that is not a published library): a renderer can't run here, so this is a plain stand-in with
 * the members util/GameActivityDelegate uses; it compiles no shaders.
 */
package com.android.grafika.gles;

public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_EXT
    }

    public Texture2dProgram(ProgramType programType) {
    }
}
