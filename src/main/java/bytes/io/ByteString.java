/*
 * An immutable byte sequence held in one array, with text views (UTF-8, Base64, lowercase hex),
 * ASCII case mapping, reversal, slicing and range comparison. Every transforming method copies
 * into a new array and leaves data unchanged. write instead hands the array itself to a Buffer as
 * a segment marked shared. equals compares contents through rangeEquals, and hashCode caches its
 * result in hash.
 */
package bytes.io;

import java.util.Arrays;
import java.util.Base64;

/**
 * Immutable sequence of bytes. SegmentedByteString shares a Buffer's segments instead of one
 * array.
 */
public class ByteString {
  private static final char[] HEX_DIGITS =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  /**
   * Must not change after construction, because write shares it with buffers; toByteArray hands
   * out a clone.
   */
  final byte[] data;
  /** Cached hashCode; 0 until computed. */
  transient int hash;

  /**
   * Keeps the array without copying it, so the caller must not change it afterwards.
   */
  ByteString(byte[] data) {
    this.data = data;
  }

  public String utf8() {
    return new String(data, BufferUtil.UTF8);
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  public String hex() {
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // Gives the high nibble, then the low one. For byte 0xA7 (-89), (-89 >> 4) & 0xf is 10,
      // giving 'a', and -89 & 0xf is 7, so the result is "a7". The mask drops the sign extension.
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  public ByteString toAsciiLowercase() {
    return mapAscii('A', 'Z', 'a' - 'A');
  }

  public ByteString toAsciiUppercase() {
    return mapAscii('a', 'z', 'A' - 'a');
  }

  /**
   * Shifts bytes in first..last by shift; for example 'A' (65) + 32 gives 'a' (97). Bytes of 0x80
   * and above are negative in Java and never match, so only ASCII letters change.
   */
  private ByteString mapAscii(char first, char last, int shift) {
    byte[] result = data.clone();
    for (int i = 0; i < result.length; i++) {
      if (result[i] >= first && result[i] <= last) result[i] = (byte) (result[i] + shift);
    }
    return new ByteString(result);
  }

  /** Returns the bytes in reverse order. */
  public ByteString reverse() {
    byte[] result = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      result[i] = data[data.length - 1 - i];
    }
    return new ByteString(result);
  }

  public ByteString substring(int beginIndex, int endIndex) {
    // The range is half-open: (2, 5) on size 5 takes the last three bytes, (2, 2) is empty and (3,
    // 2) throws.
    if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
      throw new IllegalArgumentException(
          "beginIndex=" + beginIndex + " endIndex=" + endIndex + " size=" + data.length);
    }
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  /** Appends these bytes to the buffer as one segment that shares this array. */
  void write(Buffer buffer) {
    // An empty string adds no segment and leaves the buffer unchanged.
    if (data.length == 0) return;
    // Marked shared and not owned, so buffer code must neither write into nor append to the array
    // that this string still reads.
    Segment segment = new Segment(data, 0, data.length, true, false);
    if (buffer.head == null) {
      // A lone segment links to itself, forming a one-element circular list.
      segment.prev = segment.next = segment;
      buffer.head = segment;
    } else {
      // head.prev is the tail, so pushing after it appends at the end.
      buffer.head.prev.push(segment);
    }
    buffer.size += data.length;
  }

  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Delegates to the array overload with the roles swapped, so bounds are checked on both sides
    // there.
    return other.rangeEquals(otherOffset, this.data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Out-of-range offsets return false rather than throwing. Writing the limit as data.length -
    // byteCount avoids overflowing offset + byteCount.
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && BufferUtil.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Sizes are compared first, so the range check then covers every byte of both.
    return o instanceof ByteString
        && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override
  public int hashCode() {
    int result = hash;
    // Because 0 means "not computed", contents whose hash is 0 are hashed again on each call.
    return result != 0 ? result : (hash = Arrays.hashCode(data));
  }

  @Override
  public String toString() {
    return "[hex=" + hex() + "]";
  }
}
