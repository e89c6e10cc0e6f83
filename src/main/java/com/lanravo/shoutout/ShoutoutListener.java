package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * Receives taps on shoutout rows and completed shoutout purchases.
 */
public interface ShoutoutListener {
    /**
     * Called for a tap on any bound shoutout row, owned or not.
     */
    void onShoutoutClicked(Shoutout shoutout);

    void onShoutoutPurchase(Shoutout shoutout);
}
