package com.lanravo.util;

import android.text.TextUtils;

import com.lanravo.model.Match;

/**
 * Holds the one random generator of the current context. A match seeds it the first time it is
 * asked for, and later calls with the same match keep drawing from it; another match reseeds it.
 * Outside a match (a null match) the current generator is kept, or a time-seeded one is made.
 */
public class LanravoRandomUtils {

    private static final String TAG = "LanravoRandomUtils";

    /**
     * One generator for the whole process; it is only replaced inside the synchronized
     * getInstance.
     */
    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(String matchId, LanravoRandom random) {
        mMatchId = matchId;
        mRandom = random;
    }

    public static synchronized LanravoRandomUtils getInstance(Match match) {
        if (match == null) {
            // A null match keeps whatever generator exists, so draws during a match stay on the
            // match's sequence.
            if (sInstance == null) {
                sInstance = new LanravoRandomUtils(null, new LanravoRandom(System.nanoTime()));
            }
            return sInstance;
        }
        // A different match id replaces the generator, and draws restart from that match's seed.
        if (sInstance == null || !TextUtils.equals(sInstance.mMatchId, match.getId())) {
            ContraUtils.log(TAG, "d", "Seeding random for match " + match.getId());
            sInstance = new LanravoRandomUtils(match.getId(), createRandom(match));
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }

    private static LanravoRandom createRandom(Match match) {
        if (match.isStrategyMersenne()) {
            int[] seeds = match.getRandomNumberSeeds();
            if (seeds != null && seeds.length > 0) {
                return LanravoRandom.mersenne(seeds);
            }
            // Only the low 32 bits of the seed feed the Mersenne Twister.
            return LanravoRandom.mersenne((int) match.getRandomNumberSeed());
        }
        // java.util.Random uses only the low 48 bits of the seed.
        return new LanravoRandom(match.getRandomNumberSeed());
    }
}
