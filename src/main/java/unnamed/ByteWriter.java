/*
 * Writing contract for a ByteBuffer, paired with a WriteCallback argument.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ByteWriter {
   void write(ByteBuffer buf, WriteCallback callback) throws IOException;
}
