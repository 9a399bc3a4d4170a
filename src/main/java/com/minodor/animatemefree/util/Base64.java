package com.minodor.animatemefree.util;

public class Base64 {

    /**
     * Standard Base64 with padding and no line breaks, as android.util.Base64.decode(s, DEFAULT)
     * reads it back.
     */
    public static String encode(byte[] data) {
        // NO_WRAP drops the line breaks that DEFAULT adds every 76 characters.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
