// Stand-in for React Native's CustomStyleSpan: React Native can't run under Robolectric; a text span
// carrying a font family, weight and style, drawn with ReactFontManager's typeface.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomStyleSpan extends MetricAffectingSpan {

    private final int mStyle;
    private final int mWeight;
    private final String mFontFamily;
    private final AssetManager mAssetManager;

    public CustomStyleSpan(int style, int weight, String fontFamily, AssetManager assetManager) {
        mStyle = style;
        mWeight = weight;
        mFontFamily = fontFamily;
        mAssetManager = assetManager;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Weight is ignored here; React Native's span also applies it.
        paint.setTypeface(ReactFontManager.getInstance().getTypeface(mFontFamily, mStyle, mAssetManager));
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        updateDrawState(paint);
    }

    public int getStyle() {
        return mStyle;
    }

    public int getWeight() {
        return mWeight;
    }

    public String getFontFamily() {
        return mFontFamily;
    }
}
