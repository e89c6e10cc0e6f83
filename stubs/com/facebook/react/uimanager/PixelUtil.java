// Stand-in for React Native's PixelUtil: React Native can't run under Robolectric; turns JS layout
// units (dp) into pixels.
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {

    public static float toPixelFromDIP(double value) {
        // Uses the system display metrics; React Native reads its own stored window metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value, Resources.getSystem().getDisplayMetrics());
    }
}
