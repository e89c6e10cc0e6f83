/*
 * Stand-in for the ad network's interstitial (com.lanravo.mopub.mobileads, the repackaged ad SDK
 * that no file of the project holds): an ad service can't be had here, so this interstitial never
 * fills: load() tells the listener NO_FILL and isReady() stays false, and the SDK takes its no-ad
 * path. The ad units asked for are kept, as the ad service would see the requests.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private static final List<String> sRequestedAdUnits = Collections.synchronizedList(new ArrayList<String>());

    private InterstitialAdListener mListener;
    private final String mAdUnitId;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Stand-in only: the ad units that ads were requested for (load), oldest first.
     */
    public static List<String> requestedAdUnits() {
        return new ArrayList<>(sRequestedAdUnits);
    }

    /**
     * Targeting keywords for the ad request; with no ad service they change nothing.
     */
    public void setKeywords(String keywords) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Reports NO_FILL to the listener on the main thread, as an ad request's answer would come.
     */
    public void load() {
        sRequestedAdUnits.add(mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Nothing is loaded, so nothing is shown.
     */
    public void show() {
    }

    public void destroy() {
        mListener = null;
    }
}
