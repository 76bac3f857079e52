package com.media.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SegmentParserTest {

    private static byte[] record(char tag, int locationLength, byte[] media) {
        ByteBuffer b = ByteBuffer.allocate(24 + locationLength + media.length);
        b.put((byte) tag).put((byte) 'F').putShort((short) 0).putInt(7).putLong(1765780000123L);
        b.putInt(locationLength).putInt(media.length);
        if (locationLength == 44) {
            b.putInt(42).putInt(1765780000).putDouble(22.5431).putDouble(114.0579).putDouble(31.5)
                    .putFloat(13.9f).putFloat(271f).putInt(MediaSegment.COORD_TYPE_GPS);
        }
        b.put(media);
        return b.array();
    }

    @Test
    public void frameWithLocationIsMediaAndCarriesThePoint() {
        byte[] rec = record('G', 44, new byte[] {1, 2, 3});
        assertTrue(SegmentParser.isMediaData(rec));
        assertTrue(SegmentParser.hasLocation(rec));
        MediaSegment s = SegmentParser.parse(rec);
        assertEquals(42, s.id);
        assertEquals(1765780000, s.timestamp);
        assertEquals(22.5431, s.latitude, 0);
        assertEquals(114.0579, s.longitude, 0);
        assertEquals(13.9f, s.speed, 0);
        assertEquals(271f, s.heading, 0);
        assertEquals(MediaSegment.COORD_TYPE_GPS, s.coordType);
    }

    @Test
    public void locationOnlyRecordIsNoMedia() {
        byte[] rec = record('L', 44, new byte[0]);
        assertFalse(SegmentParser.isMediaData(rec));
        assertTrue(SegmentParser.hasLocation(rec));
    }

    @Test
    public void plainFrameHasNoPoint() {
        byte[] rec = record('V', 0, new byte[] {5});
        assertTrue(SegmentParser.isMediaData(rec));
        assertNull(SegmentParser.parse(rec));
    }

    @Test
    public void cutShortOrMalformedRecordsAreRejected() {
        byte[] rec = record('G', 44, new byte[] {1, 2, 3});
        assertFalse(SegmentParser.isMediaData(Arrays.copyOf(rec, rec.length - 1)));
        assertFalse(SegmentParser.isMediaData(record('G', 0, new byte[] {1})));
        byte[] badTag = record('V', 0, new byte[] {1});
        badTag[0] = 'X';
        assertFalse(SegmentParser.isMediaData(badTag));
    }
}
