/*
 * Pins how ISO8601DateFormat reads and writes text. Different offsets, fraction lengths and
 * surrounding quotes must all give the same instant, and malformed text or null gives null. Output
 * is always UTC with milliseconds, whatever the default zone.
 */
package com.renriza.mobilesdk;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ISO8601DateFormatTest {

    /** 2024-05-01T10:30:00Z */
    private static final long T = 1714559400000L;

    @Test
    public void zoneFormsFractionsAndQuotesGiveTheSameInstant() {
        // Each pair is the text and its millisecond offset from T; for example 12:30 at +02:00 is
        // 10:30 UTC, offset 0, and nine fraction digits are cut to 123 ms, not rounded.
        String[][] cases = {
                {"2024-05-01T10:30:00Z", "0"},
                {"2024-05-01T12:30:00+02:00", "0"},
                {"2024-05-01T05:30:00-0500", "0"},
                {"2024-05-01T16:00:00+05:30", "0"},
                {"2024-05-01T10:30:00.5Z", "500"},
                {"2024-05-01T10:30:00.25+00:00", "250"},
                {"2024-05-01T10:30:00.123456789Z", "123"},
                {" \"2024-05-01T10:30:00Z\" ", "0"},
                {"\"\"2024-05-01T12:30:00.007+0200\"\"", "7"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], new Date(T + Long.parseLong(c[1])), ISO8601DateFormat.parse(c[0]));
        }
    }

    @Test
    public void badInputGivesNull() {
        // Out-of-range month, day and hour are refused, as are wrong shapes: a date with no time,
        // a one-digit offset and trailing text after Z.
        String[] bad = {null, "", "\"\"", "yesterday", "2024-13-01T10:30:00Z", "2024-02-30T10:30:00Z",
                "2024-05-01T24:30:00Z", "2024-05-01", "2024-05-01T10:30:00+2", "2024-05-01T10:30:00Zjunk"};
        for (String s : bad) {
            assertNull(s, ISO8601DateFormat.parse(s));
        }
        assertNull(ISO8601DateFormat.format(null));
    }

    @Test
    public void formatIsUtcWithMillisWhateverTheDefaultZone() {
        // The default zone is shared by the whole process, so it is put back in finally and the
        // other tests see the zone they started with.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Date d = new Date(T + 42);
            String text = ISO8601DateFormat.format(d);
            assertEquals("2024-05-01T10:30:00.042Z", text);
            assertEquals(d, ISO8601DateFormat.parse(text));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
