/*
 * Presents the first byteCount bytes of a Buffer as a ByteString without joining them into one
 * array, holding a reference to each segment's data array instead. The constructor fills
 * directory: its first half holds each segment's cumulative end offset in the string, its second
 * half where that segment's bytes start in its array. segmentIndex binary-searches the first half,
 * and getByte, rangeEquals, hashCode, toByteArray and write all locate bytes through it. The text,
 * transform and substring methods first flatten to a plain ByteString via toByteArray.
 */
package bytes.io;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    // Rejects a negative byteCount or one larger than the buffer's size.
    BufferUtil.checkOffsetAndCount(buffer.size, 0, byteCount);

    int offset = 0;
    int segmentCount = 0;
    // The first pass only counts the segments that cover byteCount bytes, to size both arrays;
    // once offset reaches byteCount the loop stops, so later segments are ignored.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      segmentCount++;
      offset += s.limit - s.pos;
    }

    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      int byteCountOfSegment = s.limit - s.pos;
      offset += byteCountOfSegment;
      // The last segment may hold more bytes than needed, so its end is capped: segments of 3 and
      // 5 bytes with byteCount 6 give ends 3 and 6.
      if (offset > byteCount) offset = byteCount;
      directory[segmentCount] = offset;
      // The start positions sit after all the end offsets, at index segmentCount +
      // segments.length.
      directory[segmentCount + segments.length] = s.pos;
      // Flags the segment as shared because this string now refers to its data array.
      s.shared = true;
      segmentCount++;
    }
  }

  private int segmentIndex(int pos) {
    // Searching for pos + 1 finds the segment whose exclusive end is past pos: with ends [3, 8],
    // pos 2 finds 3 at index 0, while pos 3 searches 4, misses with insertion point 1, and ~i
    // yields 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override
  public String utf8() {
    return toByteString().utf8();
  }

  @Override
  public String base64() {
    return toByteString().base64();
  }

  @Override
  public String hex() {
    return toByteString().hex();
  }

  @Override
  public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override
  public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override
  public ByteString reverse() {
    return toByteString().reverse();
  }

  @Override
  public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override
  public byte getByte(int pos) {
    // The last cumulative end is the string's size.
    BufferUtil.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segment + segments.length];
    // Subtracting the segment's start in the string gives the offset inside the segment, then its
    // start in the array is added: with ends [3, 8], pos 4 reads 1 byte past segment 1's start.
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override
  public int size() {
    return directory[segments.length - 1];
  }

  @Override
  public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int offset = 0;
    int segmentCount = segments.length;
    for (int s = 0; s < segmentCount; s++) {
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // limit - offset is this segment's length in the string, so each copy lands right after the
      // previous one.
      System.arraycopy(segments[s], pos, result, offset, limit - offset);
      offset = limit;
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      // Sizes are compared first so that rangeEquals then covers every byte of both strings.
      return that.size() == size() && rangeEquals(0, that, 0, size());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // A cached 0 means not yet computed, so content that hashes to 0 is recomputed on every call.
    int result = hash;
    if (result != 0) return result;

    // Same polynomial as Arrays.hashCode over the joined bytes: start at 1, then result = 31 *
    // result + byte for each byte in order.
    result = 1;
    int segmentCount = segments.length;
    for (int s = 0, pos = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      for (int i = segmentPos, limit = nextSegmentOffset - pos + segmentPos; i < limit; i++) {
        result = 31 * result + segment[i];
      }
      pos = nextSegmentOffset;
    }
    hash = result;
    return result;
  }

  @Override
  public String toString() {
    return toByteString().toString();
  }

  @Override
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Only this string's range is checked here; the other string's range is left to its own
    // rangeEquals.
    if (offset < 0 || offset > size() - byteCount) return false;

    int s = segmentIndex(offset);
    // Each step compares what is left of one segment, so a range spanning several segments is
    // split into per-segment chunks; with byteCount 0 the loop never runs and s is never read.
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // Bytes left in segment s from offset, capped by what is still to compare.
      int stepSize = Math.min(byteCount, directory[s] - offset);
      int segmentPos = directory[s + segments.length];
      if (!other.rangeEquals(
          otherOffset, segments[s], (offset - segmentOffset) + segmentPos, stepSize)) {
        return false;
      }
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  @Override
  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Unlike the ByteString overload, both ranges are checked up front.
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int stepSize = Math.min(byteCount, directory[s] - offset);
      int segmentPos = directory[s + segments.length];
      if (!BufferUtil.arrayRangeEquals(
          segments[s], (offset - segmentOffset) + segmentPos, other, otherOffset, stepSize)) {
        return false;
      }
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  /**
   * Wraps each stored array slice in a new Segment built from the same array and positions, and
   * links it at the tail of the buffer's circular list.
   */
  @Override void write(Buffer buffer) {
    int segmentCount = segments.length;
    int pos = 0;
    for (int s = 0; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      int segmentSize = nextSegmentOffset - pos;

      Segment segment = new Segment(
          segments[s], segmentPos, segmentPos + segmentSize, true, false);
      if (buffer.head == null) {
        // An empty buffer gets a one-element ring whose prev and next point to itself.
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        // head.prev is the tail of the ring, so the new segment is pushed there.
        buffer.head.prev.push(segment);
      }
      pos = nextSegmentOffset;
    }
    // After the loop pos equals size(), the total number of bytes added.
    buffer.size += pos;
  }
}
