/*
 * Builds a Buffer by hand from three Segments that have unused bytes at their ends. It wraps the
 * first 14 readable bytes in a SegmentedByteString and checks each view and comparison against a
 * plain ByteString of the same text.
 */
package bytes.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentedByteStringTest {
    /**
     * Readable bytes run from pos to the end minus trailing. For example, "..Hel" with pos 2 gives
     * "Hel", and "rld!!.." with trailing 2 gives "rld!!".
     */
    private static Segment segment(String text, int pos, int trailing) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return new Segment(data, pos, data.length - trailing, false, true);
    }

    @Test
    public void segmentedMatchesPlainByteString() {
        Buffer buffer = new Buffer();
        buffer.head = segment("..Hel", 2, 0);
        // Makes a one-segment circular list; head.prev is then the tail, so each push appends at
        // the end.
        buffer.head.next = buffer.head.prev = buffer.head;
        buffer.head.prev.push(segment("lo, Wö", 0, 0));
        buffer.head.prev.push(segment("rld!!..", 0, 2));
        // There are 3 + 7 + 5 readable bytes, since ö takes two bytes in UTF-8.
        buffer.size = 15;
        // One byte short of the buffer, so the last segment is cut.
        ByteString segmented = new SegmentedByteString(buffer, 14);
        ByteString plain = new ByteString("Hello, Wörld!".getBytes(StandardCharsets.UTF_8));

        assertArrayEquals(plain.toByteArray(), segmented.toByteArray());
        assertEquals("48656c6c6f2c2057c3b6726c6421", segmented.hex());
        assertEquals("SGVsbG8sIFfDtnJsZCE=", segmented.base64());
        assertEquals("Hello, Wörld!", segmented.utf8());
        assertEquals(plain, segmented);
        assertEquals(segmented, plain);
        assertEquals(plain.hashCode(), segmented.hashCode());
        // Bytes 3 to 9 are exactly the second segment, so the substring starts at a segment
        // boundary.
        assertEquals(plain.substring(3, 10), segmented.substring(3, 10));
        // Reversal works byte by byte, so the two bytes of ö come out as b6c3.
        assertEquals("21646c72b6c357202c6f6c6c6548", segmented.reverse().hex());
        assertEquals(plain.getByte(9), segmented.getByte(9));
    }
}
