/*
 * Destination for bytes taken from a Buffer, with flush, close and a Timeout.
 */
package bytes.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink
    extends Closeable, Flushable {

  void write(Buffer source, long byteCount) throws IOException;

  @Override
  void flush() throws IOException;

  Timeout timeout();

  @Override
  void close() throws IOException;
}
