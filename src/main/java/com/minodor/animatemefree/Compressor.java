package com.minodor.animatemefree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Compressor {

    /**
     * Reads a whole gzip stream and returns the unpacked bytes; the stream is closed.
     */
    public static byte[] decompress(InputStream compressed) throws IOException {
        GZIPInputStream in = new GZIPInputStream(compressed);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
