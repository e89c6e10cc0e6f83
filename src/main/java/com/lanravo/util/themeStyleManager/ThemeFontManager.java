/*
 * Resolves theme fonts and font sizes by passing a fixed constant name and the Context to
 * ReactStyleManagerModule. Each typeface getter turns the returned font name into the asset path
 * fonts/<name>.otf and loads it with Typeface.createFromAsset. A new Typeface is built on every
 * call, because nothing here caches it. The size getters return the module's int unchanged. No
 * method catches exceptions, so any failure from the lookup or the asset load reaches the caller.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Typeface;

import com.lanravo.react.ReactStyleManagerModule;

class ThemeFontManager {
    /**
     * For example, a font name of Body gives the asset path fonts/Body.otf. A null name would
     * become fonts/null.otf through string concatenation, and an exception from createFromAsset is
     * not handled here.
     */
    static Typeface getFontPrimary(Context context) {
        Typeface typeface;
        String fontName = ReactStyleManagerModule.getFontForConstant("fontPrimary", context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
        return typeface;
    }

    /**
     * Same lookup with key fontPrimaryItalic. Only the .otf extension is tried, so a .ttf file
     * with the same base name is not picked up.
     */
    static Typeface getFontPrimaryItalic(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontPrimaryItalic", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontSecondary(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontSecondary", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontRegular(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontRegular", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontMedium(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontMedium", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontBold(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontBold", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontBoldItalic(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontBoldItalic", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    static Typeface getFontDigital(Context context) {
        String fontName = ReactStyleManagerModule.getFontForConstant("fontDigital", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    /**
     * The size getters pass their key through and return the int as it comes. No scaling or unit
     * conversion happens here, so the caller decides how to apply the value.
     */
    static int getFontSizeExtraLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeExtraLarge", context);
    }

    static int getFontSizeVeryLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeVeryLarge", context);
    }

    static int getFontSizeLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeLarge", context);
    }

    static int getFontSizeMedium(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeMedium", context);
    }

    /**
     * H1 to H6 use the same pass-through. Nothing here orders the values or bounds them against
     * each other.
     */
    static int getFontSizeH1(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH1", context);
    }

    static int getFontSizeH2(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH2", context);
    }

    static int getFontSizeH3(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH3", context);
    }

    static int getFontSizeH4(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH4", context);
    }

    static int getFontSizeH5(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH5", context);
    }

    static int getFontSizeH6(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH6", context);
    }
}
