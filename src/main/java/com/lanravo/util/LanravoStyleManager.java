package com.lanravo.util;

import android.graphics.Color;

/**
 * Colour arithmetic for themed views.
 */
public class LanravoStyleManager {

    // Darkening keeps this share of each channel; lightening moves each channel this share of the
    // way to white.
    private static final float DARKEN_FACTOR = 0.8f;
    private static final float LIGHTEN_FACTOR = 0.2f;

    /**
     * @param opacity 0 (transparent) to 1 (opaque); replaces the colour's own alpha
     */
    public static int applyOpacityToHexColor(int color, double opacity) {
        // Opacity 0.5 gives alpha 128, since 127.5 rounds up.
        int alpha = (int) Math.round(opacity * 255);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int darkenColor(int color) {
        // Alpha is kept. Red 200 becomes 160, red 255 becomes 204.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * DARKEN_FACTOR),
                Math.round(Color.green(color) * DARKEN_FACTOR),
                Math.round(Color.blue(color) * DARKEN_FACTOR));
    }

    public static int lightenColor(int color) {
        // Alpha is kept. Red 100 becomes 131 (100 + 155 * 0.2); 255 stays 255.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * LIGHTEN_FACTOR),
                Math.round(Color.green(color) + (255 - Color.green(color)) * LIGHTEN_FACTOR),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * LIGHTEN_FACTOR));
    }

    public static int[] darkenGradient(int[] colors) {
        // Returns a new array; the input is left unchanged.
        int[] darkened = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            darkened[i] = darkenColor(colors[i]);
        }
        return darkened;
    }
}
