/*
 * Chains three readers and drains each in turn, advancing an index when one stops yielding
 * characters.
 */
package com.belvenix.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/** Reads a leading string, then a Reader, then a trailing string, as one stream. */
public class SequenceReader extends Reader {

    private final Reader[] readers;
    private int current;

    public SequenceReader(String head, Reader body, String tail) {
        readers = new Reader[] {new StringReader(head), body, new StringReader(tail)};
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // A zero-length read returns 0 without touching or advancing any reader.
        if (length == 0) return 0;
        while (current < readers.length) {
            int read = readers[current].read(buffer, offset, length);
            // Both 0 and -1 move on to the next reader.
            if (read > 0) return read;
            current++;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        // Closes all three, the passed-in body included.
        for (Reader reader : readers) reader.close();
    }
}
