package com.minodor.animatemefree;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Compressor {

    /**
     * Reads a whole gzip stream and returns the unpacked bytes; the stream is closed.
     */
    public static byte[] decompress(InputStream compressed) throws IOException {
        // Closing the GZIP stream also closes the compressed stream it wraps.
        return Utilities.readAll(new GZIPInputStream(compressed));
    }
}
