package bytes.io;

/**
 * Bytes held in a circular, doubly linked list of segments.
 */
public final class Buffer {
  /** First segment, or null when the buffer is empty. */
  Segment head;
  long size;
}
