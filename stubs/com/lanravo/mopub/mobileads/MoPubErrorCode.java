/*
 * Stand-in for the ad network's error codes (com.lanravo.mopub.mobileads, the repackaged ad SDK
 * that no file of the project holds): an ad service can't be had here; the stand-in interstitial
 * never fills, so NO_FILL is the only code it reports.
 */
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
