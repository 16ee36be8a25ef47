/*
 * Static helpers for temporary file names and for copying streams. Temporary names carry a fixed
 * prefix that isTmpFileName recognises. Each copy method closes its source once it has been
 * drained and leaves the destination open for the caller.
 */
package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

public class IOUtil {

    private static final String TMP_PREFIX = "_tmp_";
    private static final AtomicLong counter = new AtomicLong();

    public static boolean isTmpFileName(String name) {
        return name != null && name.startsWith(TMP_PREFIX);
    }

    /** A name derived from the given one that no other thread gets at the same time. */
    public static String threadSafeTmpFileName(String name) {
        // Thread id plus the process-wide counter keep names apart. If no other calls come
        // between, two calls from thread 7 for "a" yield "_tmp_a_7_1" and "_tmp_a_7_2".
        return TMP_PREFIX + name + "_" + Thread.currentThread().getId() + "_" + counter.incrementAndGet();
    }

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        // Only the input is closed here, even when transferTo throws.
        try (InputStream input = in) {
            input.transferTo(out);
        }
    }

    public static String readerToString(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        try (Reader input = reader) {
            input.transferTo(writer);
        }
        return writer.toString();
    }
}
