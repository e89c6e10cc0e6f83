/*
 * Checks DateUtils.getPreciseUtcDatetimeAsString under a forced non-UTC default zone. The string
 * must match the server pattern, be consumed entirely by Match.PARSER, and fall between clock
 * readings taken before and after the call.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * Heartbeats carry their time in the server's format, which Match.PARSER reads back: UTC, to the
 * second, as yyyy-MM-dd'T'HH:mm:ss'Z', whatever the device's zone.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void reportedTimeIsUtcInTheServerFormat() {
        TimeZone deviceZone = TimeZone.getDefault();
        // This zone is never at UTC offset zero, so a string formatted in local time would be
        // hours off and fail the range check.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            // The report keeps whole seconds only, so the lower bound is rounded down the same
            // way: 12:00:05.730 becomes 12:00:05.000.
            long before = System.currentTimeMillis() / 1000 * 1000;
            String reported = DateUtils.getPreciseUtcDatetimeAsString();
            long after = System.currentTimeMillis();

            assertTrue(reported, reported.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = Match.PARSER.parse(reported, position);
            // An index equal to the length shows the parser consumed the whole string, trailing Z
            // included.
            assertEquals(reported.length(), position.getIndex());
            assertTrue(parsed.getTime() >= before && parsed.getTime() <= after);
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests running in Los
            // Angeles time.
            TimeZone.setDefault(deviceZone);
        }
    }
}
