package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * Paint that draws text with a rotated linear gradient; setup must be called with the text box
 * size before drawing so the shader exists.
 */
public class GradientTextPaint extends TextPaint {

    private LinearGradient mGradient;
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;
    private float mHeight;
    private float mWidth;
    private float mOffset;

    /**
     * Constructor
     * @param colors - an array of ARGB colors for the gradient
     * @param angle - rotation angle of the gradient in degrees
     */
    public GradientTextPaint(final int[] colors, final float angle) {
        // One slot per color, but the gradient is built with null positions, so colors are spread
        // evenly and this array is never read.
        this.mPositions = new float[colors.length];
        this.mColors = colors;
        this.mAngle = angle;
        setAntiAlias(true);
        // Opaque black base color so the shader's colors are drawn at full alpha rather than
        // scaled by a transparent paint color.
        setColor(0xff000000);
    }

    /**
     * @param paint - a paint object
     * @return the total height of a given paint object
     */
    private float getHeight(TextPaint paint) {
        return Math.abs(paint.getFontMetrics().descent) +
               Math.abs(paint.getFontMetrics().ascent);
    }

    public void setup(float height, float width, float offset) {
        // Rebuilds only when height or offset changed; a width change alone keeps the old
        // gradient, and a zero height skips building entirely.
        if (height != 0 && (height != mHeight || offset != mOffset))
        {
            int x;
            int y;
            int x1;
            int y1;
            int x2;
            int y2;
            mHeight = height;
            mWidth = width;
            mOffset = offset;

            // Adding 180 then taking the remainder and lifting negatives maps any angle into
            // 0..359, e.g. -90 becomes 90 and 450 becomes 270.
            int angle1 = (int) this.mAngle + 180; // convert to rotation along Y axis
            angle1 %= 360; // force it to be the first 360 degree
            if(angle1 < 0) angle1 += 360;  // normalize negative angles

            // convert angle to radian
            double rad1 = ((double) angle1 - 180) / 180d * Math.PI;
            double abs_cos = Math.cos(rad1);
            double abs_sin = Math.sin(rad1);

            // Picks the half-vector length that reaches the nearer box edge, so the gradient line
            // ends on the box border along the angle.
            if(abs_cos != 0.0d) {
                // When sin is 0 this divides to infinity, so the width branch is taken, which is
                // the intended result for a horizontal gradient.
                double tan = Math.abs(height / 2f / abs_sin);
                double tan2 = width / 2f / abs_cos;

                if(tan < Math.abs(tan2)) {
                    double factor = Math.abs(height / 2f / abs_sin);
                    x = (int)(abs_cos * factor);
                    y = (int)(abs_sin * factor);
                } else {
                    double factor = Math.abs(width / 2f / abs_cos);
                    x = (int)(abs_cos * factor);
                    y = (int)(abs_sin * factor);
                }
            } else {
                // guard against divide by 0 in the above case
                double factor = Math.abs(height / 2f / abs_sin);
                x = (int)(abs_cos * factor);
                y = (int)(abs_sin * factor);
            }
            // Offset definition for Linear Gradient
            // varies according to rotation angle
            x1 = (int) ((width / 2f) + x);
            y1 = (int) ((height / 2f) + y);
            x2 = (int) ((width / 2f) - x);
            y2 = (int) ((height / 2f) - y);

            mGradient = new LinearGradient(x1, y1, x2, y2, mColors, null, Shader.TileMode.CLAMP);
        }

        // Applied on every call, so a call that skipped rebuilding still sets the last gradient,
        // or null if none was built yet.
        setShader(mGradient);
    }
}
