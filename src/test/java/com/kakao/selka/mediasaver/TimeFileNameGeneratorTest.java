/*
 * Checks that TimeFileNameGenerator builds names as the prefix, "_" and the current second as
 * yyyyMMdd_HHmmss, adds "_1", "_2" to repeats within that second, gives a new name in a later
 * second, and leaves out a blank prefix with its underscore.
 */
package com.kakao.selka.mediasaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeFileNameGeneratorTest {

    @Test
    public void namesCarryTheSecondAndCountUpWithinIt() throws Exception {
        TimeFileNameGenerator generator;
        String first;
        String second;
        String third;
        long now;
        do {
            now = System.currentTimeMillis();
            generator = new TimeFileNameGenerator("cheez");
            first = generator.generate();
            second = generator.generate();
            third = generator.generate();
        } while (now / 1000 != System.currentTimeMillis() / 1000);
        assertEquals("cheez_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(now)), first);
        assertEquals(first + "_1", second);
        assertEquals(first + "_2", third);

        // A full second's sleep guarantees a new second, so the next name drops the count.
        Thread.sleep(1000);
        String later = generator.generate();
        assertTrue(later, later.matches("cheez_\\d{8}_\\d{6}") && !later.equals(first));
        assertTrue(new TimeFileNameGenerator(" ").generate().matches("\\d{8}_\\d{6}"));
    }
}
