/*
 * Loads Typefaces from app assets, caches them by filename, and wraps text in spans that apply a
 * font, a single colour or a vertical colour gradient. One shared instance holds the AssetManager
 * and the cache. instance creates it on first use and can also set the default font that
 * span(CharSequence) uses. The static span helpers need no instance. span and
 * changeZStringToZSymbol load fonts through getFont and attach them with AssetTypefaceSpan, which
 * also imitates bold or italic styles the chosen font lacks.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;

public class FontManager {

    private static FontManager sInstance;
    private AssetManager assets;
    /**
     * Holds only fonts that loaded successfully. Failed filenames are never stored, so every later
     * request retries the asset.
     */
    private SimpleArrayMap<String, Typeface> fonts = new SimpleArrayMap<>();
    private String defaultFilename;
    public static final String Z_SYMBOL_CODE ="\uD83C\uDD69";

    private FontManager() {
    }

    public static FontManager instance(Context context) {
        return instance(context, null);
    }

    /**
     * Only the first call's Context supplies the AssetManager. Later calls reuse it and at most
     * change the default font.
     */
    public static FontManager instance(Context context, String defaultFilename) {
        if (sInstance == null) {
            sInstance = new FontManager();
            sInstance.assets = context.getAssets();
        }
        if (defaultFilename != null) {
            sInstance.setDefault(defaultFilename);
        }
        return sInstance;
    }

    public void setDefault(String filename) {
        // The default changes only when the font actually loads, so a bad filename keeps the
        // previous default.
        if (filename != null && getFont(filename) != null) {
            defaultFilename = filename;
        }
    }

    public String getDefaultFontName() {
        return defaultFilename;
    }

    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    public Typeface getFont(String filename) {
        if (fonts.containsKey(filename)) {
            return fonts.get(filename);
        } else {
            // fetchFont caches a successfully loaded font, so this branch runs once per filename
            // that loads.
            return fetchFont(filename);
        }
    }

    private Typeface fetchFont(String filename) {
        Typeface font = null;
        try {
            // A missing or unreadable asset throws a RuntimeException, which is logged here. The
            // method then returns null, and the caller must handle that.
            font = Typeface.createFromAsset(assets, filename);
            fonts.put(filename, font);
        } catch (RuntimeException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", String.format("Could not find font at '%s'", filename));
            e.printStackTrace();
        }
        return font;
    }


    public static Spannable cashSpan(Context c, CharSequence src) {
        return gradientResourceSpan(c, src, R.color.cash_top, R.color.cash_bottom);
    }

    public static Spannable zSpan(Context c, CharSequence src) {
        return gradientResourceSpan(c, src, R.color.z_top, R.color.z_bottom);
    }

    public static Spannable ticketzSpan(Context c, CharSequence src) {
        return gradientResourceSpan(c, src, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    public static Spannable gradientResourceSpan(Context c, CharSequence src, @ColorRes int start, @ColorRes int end) {
        // Angle 0 makes GradientSpan run the gradient straight down, so the first colour sits at
        // the top of the glyphs and the second at the bottom.
        return gradientSpan(src, new int[]{c.getResources().getColor(start), c.getResources().getColor(end)}, 0.f);
    }

    public static Spannable gradientResourceSpan(Context c, CharSequence src, @ArrayRes int colors) {
        return gradientSpan(src, c.getResources().getIntArray(colors), 0.f);
    }

    public static Spannable gradientSpan(CharSequence src, int[] colors, float angle) {
        Spannable span = new SpannableStringBuilder(src);
        // The span covers the whole copied text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from
        // growing when text is inserted at either edge.
        span.setSpan(new GradientSpan(colors, angle), 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static Spannable colorSpan(CharSequence src, int color) {
        Spannable span = new SpannableStringBuilder(src);
        span.setSpan(new ForegroundColorSpan(color), 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public Spannable span(CharSequence src) {
        return span(src, defaultFilename);
    }

    public Spannable span(CharSequence src, String filename) {
        Typeface font = getFont(filename);
        Spannable span = new SpannableStringBuilder(src);
        // If the font cannot be loaded, the caller still gets a plain copy of the text.
        if (font != null) {
            span.setSpan(new AssetTypefaceSpan(font), 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Replaces the first 'z' (either case) after the first character with the 'z' symbol.
     * Returns null if there is no such 'z'.
     */
    public SpannableStringBuilder changeZStringToZSymbol(String original){
        // The index comes from the lower-cased copy but is applied to the original, so both must
        // have the same length. A 'z' at index 0 is skipped because the test needs an index above
        // zero, so "zebra" returns null.
        int indexOfLowerCaseZ = original.toLowerCase().indexOf("z");
        SpannableStringBuilder ssb = null;
        if(indexOfLowerCaseZ > 0){
            ssb = new SpannableStringBuilder(original);
            AssetTypefaceSpan typefaceSpan = new AssetTypefaceSpan(getFont("fonts/symbola.otf"));
            // Example: "Ticketz" has its 'z' at index 6, so the span starts on the range 6 to 7.
            ssb.setSpan(
                    typefaceSpan,
                    indexOfLowerCaseZ, //start
                    indexOfLowerCaseZ + 1, //end
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // Replace the 'z' character with the symbola code
            ssb.replace(indexOfLowerCaseZ, indexOfLowerCaseZ + 1, Z_SYMBOL_CODE);
        }
        return ssb;
    }

    public static class AssetTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public AssetTypefaceSpan(Typeface type) {
            // An empty family name is passed because both update methods below apply the stored
            // Typeface directly.
            super("");
            newType = type;
        }

        @Override
        public Typeface getTypeface() {
            return newType;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, newType);
        }

        static void applyTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Style bits the paint currently has but the new font lacks are imitated. For example,
            // old style BOLD_ITALIC on a NORMAL font keeps both bits, so the paint gets fake bold
            // and a -0.25 skew for italic.
            int fake = (oldStyle & ~tf.getStyle());
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
