package bytes.io;

/**
 * The bytes data[pos..limit) of a Buffer, linked to its neighbours. A shared array is also
 * referenced elsewhere and must not be written; the owner may append to it.
 */
final class Segment {
  final byte[] data;
  int pos;
  int limit;
  boolean shared;
  boolean owner;
  Segment next;
  Segment prev;

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts segment after this one in the list and returns it. */
  Segment push(Segment segment) {
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
