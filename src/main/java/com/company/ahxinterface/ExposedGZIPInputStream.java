package com.company.ahxinterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * A GZIPInputStream that gives callers access to its inflater, for example to read byte counts
 * during decompression.
 */
public class ExposedGZIPInputStream extends GZIPInputStream {

    /**
     * Creates a new input stream with the specified buffer size.
     *
     * @param in the input stream
     * @param size the input buffer size
     * @throws java.io.IOException If an I/O error has occurred.
     * @throws IllegalArgumentException if {@code size <= 0}
     */
    public ExposedGZIPInputStream(InputStream in, int size) throws IOException {
        super(in, size);
    }

    /**
     * Creates a new input stream with a default buffer size.
     *
     * @param in the input stream
     * @throws java.io.IOException If an I/O error has occurred.
     */
    public ExposedGZIPInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Returns the underlying {@code Inflater}.
     */
    public Inflater inflater() {
        // Returns the stream's own Inflater, not a copy. Resetting or feeding it changes what this
        // stream reads next.
        return inf;
    }
}
