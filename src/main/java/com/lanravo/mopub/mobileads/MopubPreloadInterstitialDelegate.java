package com.lanravo.mopub.mobileads;

import com.facebook.react.bridge.Callback;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ContraUtils;

/**
 * Listener for an interstitial that JS loads ahead of time and shows later: loading only keeps
 * the ad, and displayInterstitialIfLoaded shows it.
 */
public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    private final HomeActivity mActivity;
    private MoPubInterstitial mLoadedInterstitial;
    private Callback mCallback;

    public MopubPreloadInterstitialDelegate(HomeActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows the preloaded ad and answers through callback once it is dismissed. Without a ready ad
     * it answers at once with false.
     */
    public void displayInterstitialIfLoaded(final Callback callback) {
        // Both checks must pass; an interstitial that is held but not ready is not shown.
        if (mLoadedInterstitial == null || !mLoadedInterstitial.isReady()) {
            // Answers on the calling thread, before any ad activity starts.
            callback.invoke(false);
            return;
        }
        // Only one pending callback is held; a later display call before dismissal replaces it.
        mCallback = callback;
        // JS calls arrive on the module thread; the ad's activity is started from the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadedInterstitial.show();
            }
        });
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        mLoadedInterstitial = interstitial;
        AdProviderMoPub.readyToDisplayAds = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Mopub failed to preload %s", errorCode.toString()));
        // Dropping the reference makes displayInterstitialIfLoaded answer false until a new ad
        // loads.
        mLoadedInterstitial = null;
        AdProviderMoPub.onDestroy();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdProviderMoPub.readyToDisplayAds = false;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        mLoadedInterstitial = null;
        // Destroys the shared interstitial too, so the next preload starts from a fresh one.
        AdProviderMoPub.onDestroy();
        if (mCallback != null) {
            // true tells JS an ad was shown; clearing the field keeps the callback to a single
            // call, as bridge callbacks allow.
            mCallback.invoke(true);
            mCallback = null;
        }
    }
}
