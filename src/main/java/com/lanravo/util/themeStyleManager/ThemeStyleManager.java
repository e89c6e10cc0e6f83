/*
 * Serves theme values to native views through static getters that each take a Context and resolve
 * one named value. Colors come from ReactStyleManagerModule.getColorForConstant by string key.
 * Fonts, font sizes, gradients and image names are handed on to ThemeFontManager,
 * ThemeGradientManager and ThemeImageManager. Radii, border widths, enum values and
 * practice-currency strings are read straight from the nested maps returned by
 * ReactStyleManagerModule.getStyleValues, fetched again on every call. Opacities come from
 * getOpacityByKey, with a fallback when it fails. The class holds only constants and no mutable
 * state, so the getters need no set-up and can be called in any order.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.ReactStyleManagerModule;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Every getter only forwards its Context to the module or manager it calls and never reads from
 * the Context itself.
 */
public class ThemeStyleManager {

    /**
     * These are keys into the top-level map from getStyleValues. SHEET_STYLES holds one sub-map
     * per style name, with borderRadius or borderWidth entries inside. CURRENCY_VALUES holds the
     * practice-currency strings, and ENUMS holds integer enum values.
     */
    private static final String SHEET_STYLES = "sheetStyles";
    private static final String CURRENCY_VALUES = "currencyValues";
    private static final String ENUMS = "enums";
    /**
     * The radius getters below do not read this value; when borderRadius is absent they return -1
     * instead of this constant.
     */
    public static final float DEFAULT_CORNER_RADIUS = 10f;

    //COLORS

    public static int getViewPrimaryColor(Context context) {
        // Each color getter follows this pattern: the method passes one fixed key and returns the
        // int the module resolves for it. Adding a color means adding a getter with a key the
        // module knows.
        return ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", context);
    }

    public static int getViewSecondaryColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("viewSecondaryColor", context);
    }

    public static int getViewTertiaryColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("viewTertiaryColor", context);
    }

    public static int getViewHighlightColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("viewHighlightColor", context);
    }

    public static int getStatusBarViewBackgroundColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("statusBarViewBackgroundColor", context);
    }

    public static int getViewDividerPrimaryColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("viewDividerPrimaryColor", context);
    }

    /**
     * The key passed is exactly "viewDividerColorTwo", the same as in the method name.
     */
    public static int getViewDividerColorTwo(Context context) {
        return ReactStyleManagerModule.getColorForConstant("viewDividerColorTwo", context);
    }

    public static int getCellBackgroundColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("cellBackgroundColor", context);
    }

    public static int getCellAlternateBackgroundColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("cellAlternateBackgroundColor", context);
    }

    public static int getPlayerActivityIndicatorColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("playerActivityIndicatorColor", context);
    }

    public static int getProgressBarColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("progressBarColor", context);
    }

    /**
     * The method digs two levels into the style maps: sheetStyles, then the
     * viewCornerRadiusPrimary sub-map, then its borderRadius entry. Any boxed number or numeric
     * string is accepted, because the value goes through String.valueOf and Float.parseFloat. For
     * example, Integer 12 becomes "12" and then 12.0f, and Double 4.5 becomes 4.5f.
     */
    public static float getViewCornerRadiusPrimary(Context context) {
        // The casts are unchecked. If getStyleValues has no sheetStyles entry, the next line's get
        // runs on null and throws NullPointerException. The same happens on the containsKey call
        // if the named style map is missing.
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewCornerRadiiPrimary = (Map <String, Object>) sheetStyles.get("viewCornerRadiusPrimary");
        // containsKey is true even for a key mapped to null. In that case String.valueOf yields
        // "null" and parseFloat throws NumberFormatException, so only an absent key reaches the -1
        // branch.
        if(viewCornerRadiiPrimary.containsKey("borderRadius")) {
            return Float.parseFloat(String.valueOf(viewCornerRadiiPrimary.get("borderRadius")));
        } else {
            // -1 marks the radius as not set, and callers have to tell it apart from a real
            // radius, including 0.
            return -1;
        }
    }

    /**
     * Same lookup as the primary radius, on the viewCornerRadiusSecondary style map: -1 when
     * borderRadius is absent, and an exception on a missing map or a non-numeric value.
     */
    public static float getViewCornerRadiusSecondary(Context context) {
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewCornerRadiiSecondary = (Map <String, Object>) sheetStyles.get("viewCornerRadiusSecondary");
        if(viewCornerRadiiSecondary.containsKey("borderRadius")) {
            return Float.parseFloat(String.valueOf(viewCornerRadiiSecondary.get("borderRadius")));
        } else {
            return -1;
        }
    }

    /**
     * Same lookup as the primary radius, on the viewCornerRadiusTertiary style map, with the same
     * -1 result when borderRadius is absent.
     */
    public static float getViewCornerRadiusTertiary(Context context) {
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewCornerRadiiTertiary = (Map <String, Object>) sheetStyles.get("viewCornerRadiusTertiary");
        if(viewCornerRadiiTertiary.containsKey("borderRadius")) {
            return Float.parseFloat(String.valueOf(viewCornerRadiiTertiary.get("borderRadius")));
        } else {
            return -1;
        }
    }

    /**
     * The two-level lookup matches the radius getters, but it reads borderWidth from the
     * viewBorderWidthPrimary style map. A missing style map throws NullPointerException rather
     * than returning -1.
     */
    public static float getViewBorderWidthPrimary(Context context) {
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewBorderWidthPrimary = (Map <String, Object>) sheetStyles.get("viewBorderWidthPrimary");
        if(viewBorderWidthPrimary.containsKey("borderWidth")) {
            // Like the radius getters, the value is parsed from its string form, so Integer,
            // Double, Float and numeric strings are all accepted.
            return Float.parseFloat(String.valueOf(viewBorderWidthPrimary.get("borderWidth")));
        } else {
            // -1 means no borderWidth entry; a width of 0 is still returned as 0.
            return -1;
        }
    }

    /**
     * The lookup is on the viewBorderWidthSecondary style map, with the same failure modes as the
     * primary width.
     */
    public static float getViewBorderWidthSecondary(Context context) {
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewBorderWidthSecondary = (Map <String, Object>) sheetStyles.get("viewBorderWidthSecondary");
        if(viewBorderWidthSecondary.containsKey("borderWidth")) {
            // The value is parsed from its string form, so any boxed number or numeric string is
            // accepted.
            return Float.parseFloat(String.valueOf(viewBorderWidthSecondary.get("borderWidth")));
        } else {
            return -1;
        }
    }

    public static float getViewBorderWidthTertiary(Context context) {
        Map <String, Object> sheetStyles = (Map <String, Object>) ReactStyleManagerModule.getStyleValues(context).get(SHEET_STYLES);
        Map<String, Object> viewBorderRadiusesTertiary = (Map <String, Object>) sheetStyles.get("viewBorderWidthTertiary");
        if(viewBorderRadiusesTertiary.containsKey("borderWidth")) {
            // The value is parsed from its string form, so any boxed number or numeric string is
            // accepted. The key looked up is "viewBorderWidthTertiary", whatever the local
            // variable is called.
            return Float.parseFloat(String.valueOf(viewBorderRadiusesTertiary.get("borderWidth")));
        } else {
            return -1;
        }
    }

    public static int getViewBoxShadowPrimary(Context context) {
        //stub
        return 0;
    }

    public static int getShadowOne(Context context) {
        //stub
        return 0;
    }

    public static int getShadowTwo(Context context) {
        //stub
        return 0;
    }

    public static int getShadowThree(Context context) {
        //stub
        return 0;
    }

    //Font

    public static Typeface getFontPrimary(Context context) {
        // Each font getter returns the Typeface that ThemeFontManager gives for the same name. Any
        // caching or fallback for a missing font asset happens there, not here.
        return ThemeFontManager.getFontPrimary(context);
    }

    public static Typeface getFontPrimaryItalic(Context context) {
        return ThemeFontManager.getFontPrimaryItalic(context);
    }

    public static Typeface getFontSecondary(Context context) {
        return ThemeFontManager.getFontSecondary(context);
    }

    public static Typeface getFontRegular(Context context) {
        return ThemeFontManager.getFontRegular(context);
    }

    public static Typeface getFontMedium(Context context) {
        return ThemeFontManager.getFontMedium(context);
    }

    public static Typeface getFontBold(Context context) {
        return ThemeFontManager.getFontBold(context);
    }

    public static Typeface getFontBoldItalic(Context context) {
        return ThemeFontManager.getFontBoldItalic(context);
    }

    public static Typeface getFontDigital(Context context) {
        return ThemeFontManager.getFontDigital(context);
    }

    /**
     * The text colors use the same single-key lookup as the view colors.
     */
    public static int getTextColorPrimary(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorPrimary", context);
    }

    public static int getTextColorSecondary(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorSecondary", context);
    }

    public static int getTextColorTertiary(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorTertiary", context);
    }

    public static int getTextColorFour(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorFour", context);
    }

    public static int getTextColorError(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorError", context);
    }

    public static int getTextColorCash(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorCash", context);
    }

    public static int getTextColorZ(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorZ", context);
    }

    public static int getTextColorTicketz(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorTicketz", context);
    }

    public static int getTextColorLink(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorLink", context);
    }

    public static int getTextColorMedals(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorMedals", context);
    }

    /**
     * The key passed is "textColorDepositTitle", which differs from the method name. A theme must
     * define that exact key.
     */
    public static int getTextColorDepositTile(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorDepositTitle", context);
    }

    public static int getTextColorMatchSelectPrize(Context context) {
        // The key passed is "textColorSelectPrize", without the "Match" part of the method name.
        return ReactStyleManagerModule.getColorForConstant("textColorSelectPrize", context);
    }

    public static int getTextColorSideMenu(Context context) {
        return ReactStyleManagerModule.getColorForConstant("textColorSideMenu", context);
    }

    //Styles
    public static int getFontSizeExtraLarge(Context context) {
        // The size is returned exactly as ThemeFontManager produces it. No scaling or unit
        // conversion is applied in this class.
        return ThemeFontManager.getFontSizeExtraLarge(context);
    }

    public static int getFontSizeVeryLarge(Context context) {
        return ThemeFontManager.getFontSizeVeryLarge(context);
    }

    public static int getFontSizeLarge(Context context) {
        return ThemeFontManager.getFontSizeLarge(context);
    }

    public static int getFontSizeMedium(Context context) {
        return ThemeFontManager.getFontSizeMedium(context);
    }

    public static int getFontSizeH1(Context context) {
        return ThemeFontManager.getFontSizeH1(context);
    }

    public static int getFontSizeH2(Context context) {
        return ThemeFontManager.getFontSizeH2(context);
    }

    public static int getFontSizeH3(Context context) {
        return ThemeFontManager.getFontSizeH3(context);
    }

    public static int getFontSizeH4(Context context) {
        return ThemeFontManager.getFontSizeH4(context);
    }

    public static int getFontSizeH5(Context context) {
        return ThemeFontManager.getFontSizeH5(context);
    }

    public static int getFontSizeH6(Context context) {
        return ThemeFontManager.getFontSizeH6(context);
    }

    public static int getBtnTextColorOne(Context context) {
        // Button text colors are separate keys from the general text colors, so theming one does
        // not change the other.
        return ReactStyleManagerModule.getColorForConstant("btnTextColorOne", context);
    }

    public static int getBtnTextColorTwo(Context context) {
        return ReactStyleManagerModule.getColorForConstant("btnTextColorTwo", context);
    }

    public static int getBtnTextColorThree(Context context) {
        return ReactStyleManagerModule.getColorForConstant("btnTextColorThree", context);
    }

    public static int getFeaturedMatchBarColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("featuredMatchBarColor", context);
    }

    public static int getTabHighlightColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("tabHighlightColor", context);
    }

    public static int getCheckMarkColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("checkMarkColor", context);
    }

    public static int getHighlightTurnBasedWinColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("highlightTurnBasedWinColor", context);
    }

    public static int getGiftBoxHighlightColor(Context context) {
        return ReactStyleManagerModule.getColorForConstant("giftBoxHighlightColor", context);
    }

    //Gradients
    public static GradientDrawable getBtnGradientOne(Context context) {
        // The GradientDrawable comes straight from ThemeGradientManager, and this class neither
        // copies nor changes it. Whether callers share one instance depends on what that manager
        // returns.
        return ThemeGradientManager.getBtnGradientOne(context);
    }

    public static GradientDrawable getBtnGradientTwo(Context context) {
        return ThemeGradientManager.getBtnGradientTwo(context);
    }

    public static GradientDrawable getDarkenedBtnGradientTwo(Context context) {
        // The darkened variant is built entirely by ThemeGradientManager; nothing here derives it
        // from getBtnGradientTwo.
        return ThemeGradientManager.getDarkenedBtnGradientTwo(context);
    }

    public static GradientDrawable getBtnGradientThree(Context context) {
        return ThemeGradientManager.getBtnGradientThree(context);
    }

    public static GradientDrawable getBtnGradientStore(Context context) {
        return ThemeGradientManager.getBtnGradientStore(context);
    }

    public static GradientDrawable getPlayButtonGradient(Context context) {
        return ThemeGradientManager.getPlayButtonGradient(context);
    }

    public static GradientDrawable getTextTicketzGradient(Context context) {
        return ThemeGradientManager.getTextTicketzGradient(context);
    }

    public static GradientDrawable getTextCashGradient(Context context) {
        return ThemeGradientManager.getTextCashGradient(context);
    }

    public static GradientDrawable getTextZGradient(Context context) {
        return ThemeGradientManager.getTextZGradient(context);
    }

    public static GradientDrawable getTextNeutralGradient(Context context) {
        return ThemeGradientManager.getTextNeutralGradient(context);
    }

    public static GradientDrawable getOverlayEntryContainerGradient(Context context) {
        return ThemeGradientManager.getOverlayEntryContainerGradient(context);
    }

    public static GradientDrawable getBackgroundViewGradient(Context context) {
        return ThemeGradientManager.getBackgroundViewGradient(context);
    }

    public static GradientDrawable getSideMenuHighlightedGradient(Context context) {
        return ThemeGradientManager.getSideMenuHighlightedGradient(context);
    }

    public static GradientDrawable getCashIconGradient(Context context) {
        return ThemeGradientManager.getCashIconGradient(context);
    }

    public static GradientDrawable getPracticeCurrencyIconGradient(Context context) {
        return ThemeGradientManager.getPracticeCurrencyIconGradient(context);
    }

    public static GradientDrawable getProfileIconGradient(Context context) {
        return ThemeGradientManager.getProfileIconGradient(context);
    }

    public static GradientDrawable getProgressViewDarkGradient(Context context) {
        return ThemeGradientManager.getProgressViewDarkGradient(context);
    }

    public static GradientDrawable getNavigationBarGradient(Context context) {
        return ThemeGradientManager.getNavigationBarGradient(context);
    }

    public static GradientDrawable getSelectedCellBackgroundGradient(Context context) {
        return ThemeGradientManager.getSelectedCellBackgroundGradient(context);
    }

    public static GradientDrawable getPointsPrizeGradient(Context context) {
        return ThemeGradientManager.getPointsPrizeGradient(context);
    }

    public static GradientDrawable getTauntImageGradient(Context context) {
        return ThemeGradientManager.getTauntImageGradient(context);
    }

    //Opacity
    public static double getOpacityPrimary(Context context) {
        // 1.0 is the fallback: when getOpacityByKey throws JSONException or IOException, this
        // value is returned unchanged. For example, a missing or unreadable style source gives an
        // opacity of 1.0 instead of an exception.
        double opacity = 1.0;
        try {
            opacity = ReactStyleManagerModule.getOpacityByKey("opacityPrimary", context);
        } catch (JSONException | IOException e) {
            // The failure is only printed and never rethrown. Runtime exceptions from the lookup
            // are not caught and still reach the caller.
            e.printStackTrace();
        }
        return opacity;
    }

    public static int getSidePanelBlurStyle(Context context){
        // The enums map is read on each call. If the ENUMS entry is missing, the get on the next
        // line throws NullPointerException.
        Map<String, Object> enums = ((Map<String, Object>)ReactStyleManagerModule.getStyleValues(context).get(ENUMS));
        // The cast requires a boxed Integer. A Double or Long in the map throws
        // ClassCastException, and a missing key gives null, whose unboxing throws
        // NullPointerException.
        return ((Integer)enums.get("sidePanelBlurStyle")).intValue();
    }

    public static int getStatusBarContentStyle(Context context){
        Map<String, Object> enums = ((Map<String, Object>)ReactStyleManagerModule.getStyleValues(context).get(ENUMS));
        // Same cast and unboxing as sidePanelBlurStyle, so statusBarContentStyle must be present
        // as an Integer.
        return ((Integer)enums.get("statusBarContentStyle")).intValue();
    }

    public static double getOpacitySecondary(Context context) {
        // Uses the same fallback of 1.0 when JSONException or IOException is thrown, for the
        // opacitySecondary key.
        double opacity = 1.0;
        try {
            opacity = ReactStyleManagerModule.getOpacityByKey("opacitySecondary", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return opacity;
    }

    public static double getOpacityTertiary(Context context) {
        double opacity = 1.0;
        try {
            opacity = ReactStyleManagerModule.getOpacityByKey("opacityTertiary", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return opacity;
    }

    public static double getOpacityNone(Context context) {
        // Also defaults to 1.0 on a caught failure, so a broken lookup for opacityNone gives full
        // opacity.
        double opacity = 1.0;
        try {
            opacity = ReactStyleManagerModule.getOpacityByKey("opacityNone", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return opacity;
    }

    //Currency String values
    public static String getPracticeCurrencyString(Context context){
        // The currency getters return null, not an exception, when their key is absent from
        // currencyValues. A missing currencyValues map, though, throws NullPointerException, and a
        // non-String value throws ClassCastException.
        Map<String, Object> currencyValues = ((Map<String, Object>)ReactStyleManagerModule.getStyleValues(context).get(CURRENCY_VALUES));
        return (String)currencyValues.get("practiceCurrencyString");
    }

    public static String getPracticeCurrencySimpleIconURI(Context context){
        Map<String, Object> currencyValues = ((Map<String, Object>)ReactStyleManagerModule.getStyleValues(context).get(CURRENCY_VALUES));
        // The returned URI string is passed through as stored, with no parsing or validation.
        return (String)currencyValues.get("practiceCurrencySimpleIconURI");
    }

    public static String getPracticeCurrencyFullIconLargeURI(Context context){
        Map<String, Object> currencyValues = ((Map<String, Object>)ReactStyleManagerModule.getStyleValues(context).get(CURRENCY_VALUES));
        // Uses the same lookup as the other currency strings, with a null result when
        // practiceCurrencyFullIconLargeURI is absent.
        return (String)currencyValues.get("practiceCurrencyFullIconLargeURI");

    }

    //Image String lookup
    public static String getBackgroundImage(Context context){
        // Image getters return the String that ThemeImageManager resolves, and callers do the
        // loading themselves. This class adds no null handling, so whatever that manager returns
        // reaches the caller as is.
        return ThemeImageManager.getBackgroundImage(context);
    }

    public static String getPrizeViewZImage(Context context){
        return ThemeImageManager.getPrizeViewZImage(context);
    }

    public static String getPrizeViewCashImage(Context context){
        return ThemeImageManager.getPrizeViewCashImage(context);
    }

    public static String getPrizeViewLiveEventImage(Context context){
        return ThemeImageManager.getPrizeViewLiveEventImage(context);
    }

    public static String getBracketPrizeViewZImage(Context context){
        // The bracket variants are separate lookups in ThemeImageManager, not derived from the
        // plain prize-view images above.
        return ThemeImageManager.getBracketPrizeViewZImage(context);
    }

    public static String getBracketPrizeViewCashImage(Context context){
        return ThemeImageManager.getBracketPrizeViewCashImage(context);
    }

    public static String getBracketPrizeViewLiveEventImage(Context context){
        return ThemeImageManager.getBracketPrizeViewLiveEventImage(context);
    }

}
