/*
 * Stand-in for com.unity3d.player.UnityPlayerActivity, the activity of the Unity game engine that
 * UnityGameActivity extends: the engine can't be had here, so this is a plain Activity (every
 * method UnityGameActivity overrides or calls through super is Activity's own). Like the engine's,
 * it makes itself UnityPlayer.currentActivity, which util/UnityUtils reads.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
