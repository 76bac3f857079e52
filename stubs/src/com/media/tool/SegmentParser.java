// Stand-in for the media tool library (com.media.tool): parser of the binary record layout that the
// recorder, the cloud's live object and the player's recordings share.
//
// A stream or file (.gps track files, the cloud's live object, a recorded .mp4) is records back to
// back. One record, big-endian:
//
//   off   size  field
//   0     1     tag: 'V' media frame, 'G' media frame carrying a location, 'L' location only (track files)
//   1     1     camera direction char (F, B, L, R, I)
//   2     2     reserved, 0
//   4     4     frame index, int32
//   8     8     timestamp, ms, int64
//   16    4     location length N (0 or 44)
//   20    4     media length M
//   24    N     location: int32 id, int32 timestamp (s), double lat, double lng, double altitude,
//               float speed (m/s), float heading (deg), int32 coordType          (44 bytes)
//   24+N  M     media bytes
package com.media.tool;

import java.nio.ByteBuffer;

public class SegmentParser {
    public static final int HEADER_SIZE = 24;
    public static final int LOCATION_SIZE = 44;

    /** True for a whole media record ('V' or 'G') whose lengths fit the buffer. */
    public static boolean isMediaData(byte[] b) {
        return recordLength(b, 0) > 0 && (b[0] == 'V' || b[0] == 'G');
    }

    /** True for a whole record that carries a location part. */
    public static boolean hasLocation(byte[] b) {
        return recordLength(b, 0) > 0 && ByteBuffer.wrap(b, 16, 4).getInt() == LOCATION_SIZE;
    }

    /** The location of a record, or null when it has none. */
    public static MediaSegment parse(byte[] b) {
        if (b == null || !hasLocation(b)) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(b, HEADER_SIZE, LOCATION_SIZE);
        MediaSegment s = new MediaSegment();
        s.id = buf.getInt();
        s.timestamp = buf.getInt();
        s.latitude = buf.getDouble();
        s.longitude = buf.getDouble();
        s.altitude = buf.getDouble();
        s.speed = buf.getFloat();
        s.heading = buf.getFloat();
        s.coordType = buf.getInt();
        return s;
    }

    /**
     * Length of the record starting at off, or -1 when b holds no whole, well-formed record there
     * (unknown tag, location length other than 0 or 44, 'G' or 'L' without a location, negative
     * media length, or cut short).
     */
    public static int recordLength(byte[] b, int off) {
        if (b == null || off < 0 || b.length - off < HEADER_SIZE) {
            return -1;
        }
        byte tag = b[off];
        if (tag != 'V' && tag != 'G' && tag != 'L') {
            return -1;
        }
        ByteBuffer buf = ByteBuffer.wrap(b);
        int n = buf.getInt(off + 16);
        int m = buf.getInt(off + 20);
        if ((n != 0 && n != LOCATION_SIZE) || m < 0 || (tag != 'V' && n == 0)) {
            return -1;
        }
        long len = (long) HEADER_SIZE + n + m;
        return len <= b.length - off ? (int) len : -1;
    }

    public static int frameIndex(byte[] b) {
        return ByteBuffer.wrap(b).getInt(4);
    }

    public static long timestampMs(byte[] b) {
        return ByteBuffer.wrap(b).getLong(8);
    }
}
