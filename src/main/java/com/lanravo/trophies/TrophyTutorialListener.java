package com.lanravo.trophies;

/**
 * Told when the user taps the highlighted trophy in TrophyTutorialDialog.
 */
public interface TrophyTutorialListener {
    /**
     * Nothing is passed; the tap itself is the whole event.
     */
    void onTrophyTutorialClicked();
}
