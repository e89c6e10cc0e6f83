// Stand-in for React Native's ReactFontManager: React Native can't run under Robolectric; finds the
// typeface for a font family: the app's asset fonts/<family>.otf in the given style, else the
// system's font of that name.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class ReactFontManager {

    private static final ReactFontManager sInstance = new ReactFontManager();

    public static ReactFontManager getInstance() {
        return sInstance;
    }

    public Typeface getTypeface(String fontFamily, int style, AssetManager assetManager) {
        try {
            // Only .otf here; React Native also tries .ttf.
            return Typeface.create(Typeface.createFromAsset(assetManager, "fonts/" + fontFamily + ".otf"), style);
        } catch (RuntimeException e) {
            return Typeface.create(fontFamily, style);
        }
    }
}
