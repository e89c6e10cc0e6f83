package com.lanravo.mopub.mobileads;

import android.app.Activity;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.util.LanravoPreferences;

/**
 * Holds the one interstitial the SDK works with at a time. Ad unit ids come from the server's ad
 * settings (GET /v1/ads/mopub), which LanravoPreferences keeps.
 */
public class AdProviderMoPub {

    /**
     * Device kinds an ad unit may be typed with in the ad settings; see getUnitKey.
     */
    private static final String PHONE = "phone";
    private static final String TABLET = "tablet";

    /**
     * Static, so one interstitial exists app-wide; a new load destroys the previous one first.
     */
    public static MoPubInterstitial mInterstitial;

    /**
     * True from the moment an interstitial has loaded until it is shown, so PassthroughActivity
     * stays open to show it.
     */
    public static boolean readyToDisplayAds = false;

    /**
     * Replaces any interstitial held so far with a new one for adUnitId and starts loading it. The
     * listener decides what happens once it has loaded (most show it at once) or failed.
     */
    public static void displayAdForUnit(Activity activity, String adUnitId, MoPubInterstitial.InterstitialAdListener listener) {
        // Destroys any earlier interstitial first, so a second call replaces an ad that is still
        // loading or waiting to be shown.
        onDestroy();
        mInterstitial = new MoPubInterstitial(activity, adUnitId);
        // The getter answers "null" when the server sent no keywords.
        String keywords = LanravoPreferences.instance(activity).getMopubAdUnitsKeywords();
        if (!"null".equals(keywords)) {
            mInterstitial.setKeywords(keywords);
        }
        mInterstitial.setInterstitialAdListener(listener);
        mInterstitial.load();
    }

    /**
     * Finds the ad unit id for a placement (an ad settings location such as "ftue_video"). A unit
     * typed with this device's kind ("phone" or "tablet") wins; otherwise the first unit of the
     * location is used. Returns "" when the location has no unit.
     */
    public static String getUnitKey(String placement, MoPubAdUnits[] adUnits, Activity activity) {
        // A smallest width of 600dp or more counts as a tablet, so 600dp gives "tablet" and 599dp
        // gives "phone".
        String deviceType = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? TABLET : PHONE;
        for (MoPubAdUnits location : adUnits) {
            // A location with an empty unit list is skipped, so a later entry for the same
            // location can still match.
            if (placement.equals(location.getLocation()) && !location.getAdUnits().isEmpty()) {
                for (MoPubAdUnits.AdUnits unit : location.getAdUnits()) {
                    if (deviceType.equals(unit.getType())) {
                        return unit.getUnit();
                    }
                }
                // No unit typed for this device kind, so the first unit listed is used.
                return location.getAdUnits().get(0).getUnit();
            }
        }
        // Callers must treat "" as no ad; it is not a usable unit id.
        return "";
    }

    /**
     * Destroys the interstitial held, if any.
     */
    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            // Cleared so a second call does nothing and the next load starts fresh.
            mInterstitial = null;
        }
    }
}
