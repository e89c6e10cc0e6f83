/*
 * Colours text with a LinearGradient shader sized to the paint's font height and tilted by an
 * angle in degrees. The gradient is rebuilt only when the measured height changes, so repeated
 * draws at one text size share one shader.
 */
package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class GradientSpan extends CharacterStyle implements UpdateAppearance {

    private float mHeight;
    private final float mAngle;
    private final float[] mPositions;
    private final int[] mColors;
    private float mEndX;

    private LinearGradient mGradient;

    public GradientSpan(int[] colors, float angle) {
        mPositions = new float[colors.length];
        mColors = colors;
        mAngle = angle;
    }

    private float getHeight(TextPaint paint) {
        // Height is the magnitude of descent plus that of ascent, the glyph extent from above the
        // baseline to below it.
        float height = Math.abs(paint.getFontMetrics().descent);
        height += Math.abs(paint.getFontMetrics().ascent);
        return height;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float height = getHeight(tp);
        // A zero height skips the rebuild. Before any successful build mGradient is null, so such
        // a draw clears the paint's shader.
        if (height != 0 && height != mHeight) {
            mHeight = height;

            // calculate positions based on size.
            float inc = 1.f / (mColors.length - 1);
            for (int i = 0; i < mColors.length; i++) {
                mPositions[i] = i * inc;
            }

            if (mAngle > 0) {
                // The end x offset is the height times tan(angle). At 45 degrees and height 40 it
                // is 40, a diagonal, while an angle of 0 or below keeps the gradient vertical.
                mEndX = (float) (mHeight * Math.tan(Math.PI * mAngle / 180f));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("(%.1f, %.1f)", mEndX, mHeight));
            } else {
                mEndX = .0f;
            }

            mGradient = new LinearGradient(0, 0, mEndX, mHeight, mColors, null, Shader.TileMode.CLAMP);
        }

        tp.setShader(mGradient);
    }
}
