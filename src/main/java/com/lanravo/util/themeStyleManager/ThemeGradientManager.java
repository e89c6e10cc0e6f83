/*
 * Builds top-to-bottom GradientDrawables for themed surfaces from the int color arrays that
 * ReactStyleManagerModule returns for fixed keys. Most getters follow one pattern: fetch the
 * colors for the key, wrap them in a new TOP_BOTTOM GradientDrawable, and apply
 * ThemeStyleManager.DEFAULT_CORNER_RADIUS. If the lookup throws IOException or JSONException, they
 * print the stack trace and return null. The two btnGradientTwo builders instead expand the colors
 * with MULTIPLIER and SHADE_TO_APPEND into near-hard bands, and the darkened one first passes the
 * colors through the LanravoStyleManager darkening helpers. A fresh drawable is built on each
 * call, so changing one returned instance leaves the others as they are.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.LanravoStyleManager;

import java.io.IOException;

import org.json.JSONException;

class ThemeGradientManager {
    /**
     * Sets how many times each theme color is repeated in the banded gradients. GradientDrawable
     * spaces colors evenly, so more repeats make each color a flatter band and make the blend
     * between neighbours a thinner strip.
     */
    private static final int MULTIPLIER = 15;
    /**
     * Number of leading white, or darkened white, entries placed before the repeated theme colors
     * in the banded gradients.
     */
    private static final int SHADE_TO_APPEND = 1;

    /**
     * Returns null instead of throwing when the lookup fails with IOException or JSONException, so
     * callers must handle a null drawable. Other runtime exceptions are not caught and reach the
     * caller.
     */
    static GradientDrawable getBtnGradientOne(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey("btnGradientOne", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            // The radius is set after construction on the drawable just built, so it affects only
            // the instance returned.
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Worked example: theme colors A and B give 1 + 15 * 2 = 31 entries, with index 0 white,
     * indices 1 to 15 A, and indices 16 to 30 B. Spread evenly down the height, white fades into A
     * within the top 1/30, and A stays flat to about the middle. The change from A to B also spans
     * only 1/30, so the result reads as solid bands.
     */
    static GradientDrawable getBtnGradientTwo(Context context) {
        GradientDrawable gradientDrawable;
        try {
            // A null array from this lookup would throw NullPointerException at
            // gradientColors.length, and the catch below does not handle that.
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "btnGradientTwo",
                    context);
            // A thin white band on top, followed by each theme color repeated MULTIPLIER times
            int[] giantGradientColors =
                    new int[SHADE_TO_APPEND + MULTIPLIER * gradientColors.length];
            // Fills indices 0 to SHADE_TO_APPEND - 1 with white. The repeat loop starts writing at
            // SHADE_TO_APPEND, so these entries are not overwritten.
            for (int i = 0; i < SHADE_TO_APPEND; i++) {
                giantGradientColors[i] = Color.WHITE;
            }
            // c is the next free slot. It ends exactly at the array length, because the nested
            // loops write MULTIPLIER entries for each source color.
            int c = SHADE_TO_APPEND;
            for (int i = 0; i < gradientColors.length; i++) {
                for (int x = 0; x < MULTIPLIER; x++) {
                    giantGradientColors[c] = gradientColors[i];
                    c++;
                }
            }
            // The expanded array sets the band layout. Passing the raw gradientColors here would
            // give an ordinary smooth blend instead.
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    giantGradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * The only public method in this class, so it can be called from outside the package. It
     * mirrors getBtnGradientTwo but darkens both the theme colors and the leading white entry, so
     * the band layout stays the same with darker colors.
     */
    public static GradientDrawable getDarkenedBtnGradientTwo(Context context) {
        GradientDrawable gradientDrawable;
        try {
            // darkenGradient runs before expansion, so the array length, and with it the band
            // positions, comes from the array that darkenGradient returns.
            int[] gradientColors =
                    LanravoStyleManager.darkenGradient(
                            ReactStyleManagerModule.getGradientsByKey(
                                    "btnGradientTwo",
                                    context));
            int[] giantGradientColors =
                    new int[SHADE_TO_APPEND + MULTIPLIER * gradientColors.length];
            for (int i = 0; i < SHADE_TO_APPEND; i++) {
                // darkenColor is called once for each leading slot, which is a single call while
                // SHADE_TO_APPEND is 1.
                giantGradientColors[i] = LanravoStyleManager.darkenColor(Color.WHITE);
            }
            // Same slot counter as in getBtnGradientTwo. It reaches the array length once every
            // darkened color has been written MULTIPLIER times.
            int colorsIndex = SHADE_TO_APPEND;
            for (int i = 0; i < gradientColors.length; i++) {
                for (int x = 0; x < MULTIPLIER; x++) {
                    giantGradientColors[colorsIndex] = gradientColors[i];
                    colorsIndex++;
                }
            }
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    giantGradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (Exception e) {
            // This variant catches any Exception, so a null color array or a failure inside the
            // darkening helpers also ends in a null return instead of reaching the caller.
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Plain pattern: the colors are used without expansion, so a two-color array blends smoothly
     * from the first color at the top to the last at the bottom.
     */
    static GradientDrawable getBtnGradientThree(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "btnGradientThree",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key btnGradientStore, with the same fetch, wrap and round sequence. printStackTrace is the
     * only record of a failure, and the caller sees just null.
     */
    static GradientDrawable getBtnGradientStore(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "btnGradientStore",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key playButtonGradient. Every gradient here gets the same DEFAULT_CORNER_RADIUS, so any
     * other rounding must be set by the caller on the returned drawable.
     */
    static GradientDrawable getPlayButtonGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "playButtonGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * The key string is passed unchanged to the lookup, so renaming it here changes which theme
     * colors are read.
     */
    static GradientDrawable getTextTicketzGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "textTicketzGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key textCashGradient. The color order from the lookup is kept, with index 0 drawn at the top
     * edge.
     */
    static GradientDrawable getTextCashGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "textCashGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key textZGradient. Nothing here checks how many colors the array holds, so how a short array
     * renders is left to GradientDrawable.
     */
    static GradientDrawable getTextZGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "textZGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key textNeutralGradient. The catch sets the variable to null, so the single return covers
     * both the success path and the failure path.
     */
    static GradientDrawable getTextNeutralGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "textNeutralGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key overlayEntryContainerGradient. Each call creates a new drawable, so two views given this
     * gradient do not share bounds or state.
     */
    static GradientDrawable getOverlayEntryContainerGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "overlayEntryContainerGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key backgroundViewGradient. The lookup runs again on every call with no cached result, so
     * repeated calls repeat that work.
     */
    static GradientDrawable getBackgroundViewGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "backgroundViewGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key sideMenuHighlightedGradient, using the plain pattern, with TOP_BOTTOM placing the first
     * color at the top.
     */
    static GradientDrawable getSideMenuHighlightedGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "sideMenuHighlightedGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key cashIconGradient. Like its siblings, it returns null when the lookup fails.
     */
    static GradientDrawable getCashIconGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "cashIconGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key practiceCurrencyIconGradient, using the same pattern with no expansion and no darkening.
     */
    static GradientDrawable getPracticeCurrencyIconGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "practiceCurrencyIconGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key profileIconGradient. The shape stays the default rectangle of GradientDrawable, and only
     * its corners are rounded.
     */
    static GradientDrawable getProfileIconGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "profileIconGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key progressViewDarkGradient. No darkening helper is applied here, unlike in
     * getDarkenedBtnGradientTwo, so any darker look must come from the theme colors themselves.
     */
    static GradientDrawable getProgressViewDarkGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "progressViewDarkGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key navigationBarGradient, using the plain pattern: a new drawable, TOP_BOTTOM orientation,
     * the default radius, and null on IOException or JSONException.
     */
    static GradientDrawable getNavigationBarGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "navigationBarGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key selectedCellBackgroundGradient. Callers that show selection must handle a null result,
     * or no background will be set.
     */
    static GradientDrawable getSelectedCellBackgroundGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "selectedCellBackgroundGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key pointsPrizeGradient, built like the others, with the colors passed straight to the
     * constructor.
     */
    static GradientDrawable getPointsPrizeGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "pointsPrizeGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }

    /**
     * Key tauntImageGradient, the last plain getter, handling failures the same way as the rest.
     */
    static GradientDrawable getTauntImageGradient(Context context) {
        GradientDrawable gradientDrawable;
        try {
            int[] gradientColors = ReactStyleManagerModule.getGradientsByKey(
                    "tauntImageGradient",
                    context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            gradientDrawable = null;
        }
        return gradientDrawable;
    }
}
