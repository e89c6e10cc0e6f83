package com.lanravo.mopub.mobileads;

/**
 * Listener for the intro video of the new-player flow. FTUEFragment overrides the load and
 * failure callbacks and calls this implementation once it has taken the loaded interstitial.
 */
public class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    public MoPubInterstitial loadedInterstitial;

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Kept so that FTUEFragment can show this ad after calling this implementation.
        loadedInterstitial = interstitial;
        AdProviderMoPub.readyToDisplayAds = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // Cleared once the ad is shown, so PassthroughActivity no longer stays open waiting for
        // it.
        AdProviderMoPub.readyToDisplayAds = false;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
