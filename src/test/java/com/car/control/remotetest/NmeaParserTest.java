/*
 * Feeds hand-built NMEA GSV sentences to the singleton parser. The tests check that satellite data
 * is published only when a sentence group is complete, that GPS and BeiDou groups are merged, and
 * that bad checksums and other systems are dropped. The parser is shared state, so tearDown resets
 * it.
 */
package com.car.control.remotetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
    private final NmeaParser parser = NmeaParser.getInstance();

    @After
    public void tearDown() {
        parser.reset();
    }

    private static String sentence(String body) {
        // The checksum is the XOR of every character between $ and *, written as two upper-case
        // hex digits. For example, body "A" gives $A*41.
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X", body, sum);
    }

    @Test
    public void gsvGroupCountsOnlyWhenComplete() {
        int[] notified = {0};
        NmeaParser.ViewUpdateListener listener = () -> notified[0]++;
        parser.addListener(listener);
        try {
            // This is sentence 1 of a 2-sentence group, so the listener stays silent and no data
            // is published yet.
            parser.parse(sentence("GPGSV,2,1,05,03,62,040,38,08,45,120,33,14,30,210,29,17,71,300,41"));
            assertEquals(0, notified[0]);
            assertTrue(parser.getSatelliteData().isEmpty());

            // the last sentence of the group, then a BeiDou group in one go; the empty SNR is an untracked satellite
            parser.parse(sentence("GPGSV,2,2,05,22,18,080,") + "\r\n" + sentence("GBGSV,1,1,02,01,48,140,36,03,55,190,34"));
            List<Satellite> sats = parser.getSatelliteData();
            // 5 GPS satellites + 2 BeiDou = 7. Index 4 is PRN 22 with its empty SNR read as 0, and
            // index 5 is BeiDou 01, reported as 201.
            assertEquals(7, sats.size());
            assertEquals(22, sats.get(4).prn);
            assertEquals(0, sats.get(4).snr);
            assertEquals(201, sats.get(5).prn);
            assertEquals(1, notified[0]);

            SatelliteStatus status = new SatelliteStatus();
            status.update(new NmeaSatelliteReport(sats));
            assertTrue(status.isAvailable(-1));
            assertFalse(status.isAvailable(37));
        } finally {
            parser.removeListener(listener);
        }
    }

    @Test
    public void wrongChecksumAndOtherSystemsAreIgnored() {
        String good = sentence("BDGSV,1,1,01,09,25,280,27");
        // Overwriting the last two hex digits with 00 breaks the checksum, and the GLGSV sentence
        // is from a system that is not kept, so nothing is published.
        parser.parse(good.substring(0, good.length() - 2) + "00");
        parser.parse(sentence("GLGSV,1,1,01,65,40,100,30"));
        assertTrue(parser.getSatelliteData().isEmpty());
        parser.parse(good);
        assertEquals(209, parser.getSatelliteData().get(0).prn);
    }
}
