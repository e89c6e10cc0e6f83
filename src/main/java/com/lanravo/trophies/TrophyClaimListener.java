package com.lanravo.trophies;

import com.lanravo.model.Trophy;

/**
 * Told when the user confirms claiming the trophy shown by TrophyClaimedDialog.
 */
public interface TrophyClaimListener {
    /**
     * Implemented by the fragment given to TrophyAdapter.setClaimTarget.
     */
    void onTrophyClaimClicked(Trophy trophy);
}
