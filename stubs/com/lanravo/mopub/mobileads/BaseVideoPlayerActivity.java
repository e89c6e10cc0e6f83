/*
 * Stand-in for the ad network's video player activity (com.lanravo.mopub.mobileads, the
 * repackaged ad SDK that no file of the project holds): an ad service can't be had here and the
 * stand-in interstitial never fills, so this activity is never started; FTUEFragment only checks
 * activities against its type.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;

public class BaseVideoPlayerActivity extends Activity {
}
