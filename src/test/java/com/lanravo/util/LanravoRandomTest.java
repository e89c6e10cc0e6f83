package com.lanravo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Every device in a match must draw the same numbers, so the generator is seeded from the match as
 * JS hands it over (seedRandomForJoin), and each Lanravo.getRandom() call keeps drawing from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoRandomTest {

    private static Match match(String id, long seed) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("id", id);
        // ReadableMap numbers are doubles, so the long seed goes in as one, and 42 converts
        // exactly.
        map.putDouble("random_number_seed", seed);
        return Match.createFromReadableMap(map);
    }

    private static Match mersenneMatch(String id, int... seeds) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("id", id);
        map.putString("random_number_strategy", "MERSENNE");
        WritableNativeArray seedArray = new WritableNativeArray();
        for (int seed : seeds) {
            // The seeds go in as doubles, the only number kind the array carries.
            seedArray.pushDouble(seed);
        }
        map.putArray("random_number_seeds", seedArray);
        return Match.createFromReadableMap(map);
    }

    /** Draws as a game does, asking for the match's generator before every number. */
    private static int[] draw(Match match) {
        int[] numbers = new int[5];
        for (int i = 0; i < numbers.length; i++) {
            // getInstance is called again for every number, so for the same match it must keep the
            // same generator rather than reseed it.
            numbers[i] = LanravoRandomUtils.getInstance(match).getRandom().nextInt(1000000);
        }
        return numbers;
    }

    @Test
    public void sameMatchDrawsTheSameNumbersAndAnotherMatchDiffers() {
        int[] first = draw(match("m1", 42));
        // Drawn between the two m1 draws, so m1's second draw can't depend on m1 being the last
        // match seen.
        int[] otherMatch = draw(match("m2", 43));
        // Seen again, as on the opponent's device: the same sequence from its start.
        int[] sameMatch = draw(match("m1", 42));

        assertArrayEquals(first, sameMatch);
        assertFalse(Arrays.equals(first, otherMatch));
        // Each number is a new draw, not the first number of a reseeded generator.
        assertFalse(first[0] == first[1] && first[1] == first[2]);
    }

    @Test
    public void mersenneMatchDrawsTheStandardMt19937Sequence() {
        Match match = mersenneMatch("m3", 0x123, 0x234, 0x345, 0x456);
        // MT19937 seeded by init_by_array({0x123, 0x234, 0x345, 0x456}) starts 1067595299,
        // 955945823 in its published reference output, so any platform draws the same.
        LanravoRandom random = LanravoRandomUtils.getInstance(match).getRandom();
        // The unbounded nextInt() values must equal the generator's first two outputs.
        assertEquals(1067595299, random.nextInt());
        assertEquals(955945823, random.nextInt());

        int[] first = draw(mersenneMatch("m4", 7, 8));
        // Seeds that differ only in their last element must still give a different sequence.
        int[] otherSeeds = draw(mersenneMatch("m5", 7, 9));
        int[] again = draw(mersenneMatch("m4", 7, 8));
        assertArrayEquals(first, again);
        assertFalse(Arrays.equals(first, otherSeeds));
    }
}
