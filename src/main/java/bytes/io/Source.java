/*
 * Supplier of bytes read into a Buffer, with a Timeout and close.
 */
package bytes.io;

import java.io.Closeable;
import java.io.IOException;

public interface Source
    extends Closeable {

  long read(Buffer sink, long byteCount) throws IOException;

  Timeout timeout();

  @Override
  void close() throws IOException;
}
