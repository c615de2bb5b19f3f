/*
 * Checks that TimeFormatter drops leftover milliseconds (65999 gives 01:05) and adds an unpadded
 * hour field past an hour (3723000 gives 1:02:03).
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatterTest {
    @Test
    public void formatsMillisecondsAsClockTime() {
        assertEquals("00:00", TimeFormatter.format(0));
        assertEquals("01:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
