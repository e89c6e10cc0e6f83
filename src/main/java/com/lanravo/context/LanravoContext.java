/*
 * Keeps the tournament and match currently being played, plus the result code and Intent from a
 * replay recording permission grant, in static fields shared across the whole process.
 * setCurrentMatch stores a new pair only when both arguments are non-null; otherwise it logs an
 * error and keeps the previous pair. clearCurrentMatch drops both. The getters return whatever was
 * last stored: null before any set or after a clear, and 0 and null for the replay values until
 * setReplayPermissions runs.
 */
package com.lanravo.context;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

import java.util.Locale;

/**
 * Static Context used during a Lanravo Match.
 */
public class LanravoContext {

    private static final String TAG = "LanravoContext";

    private static Tournament currentTournament;
    private static Match currentMatch;
    private static int replayResultCode;
    private static Intent replayResultData;

    public static void setCurrentMatch(Tournament tournament, Match match) {
        if (tournament == null) {
            ContraUtils.log(TAG, "e", "setCurrentMatch failed: passed null tournament");
            return;
        }
        if (match == null) {
            ContraUtils.log(TAG, "e", "setCurrentMatch failed: passed null match");
            return;
        }

        String msg = String.format(Locale.getDefault(),
                "setCurrentMatch: Tournament: %s, Match: %s", tournament.toString(), match.toString());
        ContraUtils.log(TAG, "i", msg);

        // Both fields are assigned together and only after both null checks pass, so the
        // tournament and match always come from the same call.
        currentTournament = tournament;
        currentMatch = match;
    }

    public static void clearCurrentMatch() {
        currentTournament = null;
        currentMatch = null;
    }

    public static Match getCurrentMatch() {
        return currentMatch;
    }

    public static Tournament getCurrentTournament() {
        return currentTournament;
    }

    /**
     * The replay values are independent of the match pair: clearCurrentMatch leaves them in place.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setReplayPermissions(int resultCode, Intent data) {
        replayResultCode = resultCode;
        replayResultData = data;
    }

    public static int getReplayResultCode() {
        return replayResultCode;
    }

    public static Intent getReplayResultData() {
        return replayResultData;
    }
}
