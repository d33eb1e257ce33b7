/*
 * Static byte helpers: range comparison of two arrays, a bounds check that throws
 * ArrayIndexOutOfBoundsException, byte-order reversal for int and short, and a way to throw any
 * Throwable without declaring it.
 */
package bytes.io;

import java.nio.charset.Charset;

final class BufferUtil {
  public static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Compares byte by byte with no bounds checks of its own, so callers must pass valid ranges; a
   * byteCount of zero returns true.
   */
  public static boolean arrayRangeEquals(
      byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }

  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing offset and byteCount gives a negative value if either is negative, and size - offset
    // < byteCount avoids the overflow that offset + byteCount could hit.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s",
          size, offset, byteCount));
    }
  }

  /** Reverses the order of bytes in {@code i}. */
  public static int reverseBytes(int i) {
    // Each byte is masked and shifted to its mirrored slot, e.g. 0x11223344 becomes 0x44332211.
    return ((i & 0xff) << 24)
        | ((i & 0xff00) << 8)
        | (i & 0xff0000) >>> 8
        | (i & 0xff000000) >>> 24;
  }

  public static short reverseBytes(short s) {
    // Masking with 0xffff stops sign extension before shifting, e.g. 0x1234 becomes 0x3412.
    int i = s & 0xffff;
    int reversed = ((i & 0xff) << 8) | (i & 0xff00) >>> 8;
    return (short) reversed;
  }

  @SuppressWarnings("unchecked")
  public static void sneakyRethrow(Throwable t) {
    BufferUtil.sneakyThrow2(t);
  }

  /**
   * Erasure leaves the (T) cast unchecked at runtime, so t is thrown unchanged and callers need
   * not declare or catch its checked type.
   */
  private static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
    throw (T) t;
  }
}
