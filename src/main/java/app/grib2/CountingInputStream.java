/*
 * Wraps another input stream and keeps a running total, in count, of the bytes each read call
 * actually returned, so a caller can learn how far into the stream it has read. End of stream (-1)
 * adds nothing.
 */
package app.grib2;

import java.io.IOException;
import java.io.InputStream;

    public class CountingInputStream extends InputStream {
        public InputStream in = null;
        public int count = 0;
        public CountingInputStream(InputStream in) {
            super();
            this.count = 0;
            this.in = in;
        }
        @Override
        public int read() throws IOException {
            int result = in.read();
            if (result != -1)
                this.count += 1;
            return result;
        }

        @Override
        public int read(final byte[] b) throws IOException {
            // Calls the wrapped stream directly instead of the base class, whose version would go
            // through the three-argument read below and count the same bytes twice.
            int result = in.read(b);
            if (result != -1)
                this.count += result;
            return result;
        }
        @Override
        public int read(final byte[] b, final int offset, final int length) throws IOException {
            int result = in.read(b, offset, length);
            if (result != -1)
                this.count += result;
            return result;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

// end of CountingInputStream
