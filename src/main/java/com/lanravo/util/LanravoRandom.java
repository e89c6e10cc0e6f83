package com.lanravo.util;

import java.util.Random;

/**
 * The pseudo-random number generator a game gets from Lanravo.getRandom(). It is seeded from the
 * match, so every device in the match draws the same sequence. All of java.util.Random's methods
 * (nextInt, nextFloat, nextBoolean, ...) are available and draw from that sequence.
 * <p/>
 * A match with the "MERSENNE" strategy draws from a Mersenne Twister (MT19937) seeded with the
 * match's seeds; any other match draws from java.util.Random's own generator seeded with the
 * match's seed. Both are fully specified, so the same seed gives the same numbers anywhere.
 */
public class LanravoRandom extends Random {

    /**
     * The standard MT19937 parameters: N words of state, M the offset of the word each twist mixes
     * in, MATRIX_A the twist constant.
     */
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;
    /**
     * Split each word into its top bit and its lower 31 bits.
     */
    private static final int UPPER_MASK = 0x80000000;
    private static final int LOWER_MASK = 0x7fffffff;

    /** Mersenne Twister state; null when java.util.Random's generator is used. */
    private final int[] mt;
    /**
     * Index of the next state word to hand out; N means the state must be twisted first.
     */
    private int mti;

    /**
     * java.util.Random's generator with the given seed.
     */
    LanravoRandom(long seed) {
        super(seed);
        mt = null;
    }

    private LanravoRandom(int[] mersenneState) {
        // java.util.Random's own state is never drawn from on this path.
        super(0);
        mt = mersenneState;
        // Forces a twist before the first draw, after the seeding fills mt.
        mti = N;
    }

    /**
     * A Mersenne Twister seeded with one 32-bit value (init_genrand).
     */
    static LanravoRandom mersenne(int seed) {
        LanravoRandom random = new LanravoRandom(new int[N]);
        random.initGenrand(seed);
        return random;
    }

    /**
     * A Mersenne Twister seeded with an array of 32-bit values (init_by_array). The array must not
     * be empty.
     */
    static LanravoRandom mersenne(int[] key) {
        LanravoRandom random = new LanravoRandom(new int[N]);
        random.initByArray(key);
        return random;
    }

    @Override
    protected int next(int bits) {
        if (mt == null) {
            // java.util.Random's own generator takes care of concurrent draws; the Mersenne path
            // locks itself below.
            return super.next(bits);
        }
        synchronized (this) {
            // The top bits are kept: next(8) returns the top 8 bits of the word (shift by 24);
            // next(32) returns the whole word.
            return nextInt32() >>> (32 - bits);
        }
    }

    // Ints hold the generator's unsigned 32-bit words; their arithmetic wraps modulo 2^32 as the
    // algorithm requires.
    private void initGenrand(int seed) {
        mt[0] = seed;
        for (mti = 1; mti < N; mti++) {
            // Each word comes from the one before: the word, xored with its top 2 bits shifted
            // down, times 1812433253, plus its index.
            mt[mti] = 1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti;
        }
    }

    private void initByArray(int[] key) {
        initGenrand(19650218);
        int i = 1;
        int j = 0;
        // Runs max(N, key.length) times, so every key word is mixed in and every state word is
        // touched. An empty key throws at key[0].
        for (int k = Math.max(N, key.length); k > 0; k--) {
            mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
            i++;
            j++;
            if (i >= N) {
                // Wraps past the end: mt[0] takes the last word, and i restarts at 1 because each
                // step reads mt[i - 1].
                mt[0] = mt[N - 1];
                i = 1;
            }
            if (j >= key.length) {
                j = 0;
            }
        }
        for (int k = N - 1; k > 0; k--) {
            mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
            i++;
            if (i >= N) {
                mt[0] = mt[N - 1];
                i = 1;
            }
        }
        // The most significant bit is set, so the state is never all zero.
        mt[0] = 0x80000000;
    }

    private int nextInt32() {
        int y;
        if (mti >= N) {
            int kk;
            // The twist runs in three parts so that kk + M stays inside the array. The last word
            // wraps round to mt[0].
            for (kk = 0; kk < N - M; kk++) {
                y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                mt[kk] = mt[kk + M] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            }
            for (; kk < N - 1; kk++) {
                y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            }
            y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
            mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ ((y & 1) != 0 ? MATRIX_A : 0);
            mti = 0;
        }
        y = mt[mti++];
        // Tempering
        y ^= (y >>> 11);
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= (y >>> 18);
        // May be negative when the top bit is set; callers shift with >>> so the sign does not
        // matter.
        return y;
    }
}
