package com.jalvedex.core;

/**
 * Standard Base64 (RFC 4648 alphabet with padding) over android.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /** Line breaks are tolerated; bad input throws Base64DecodingException. */
    public static byte[] decode(String s) throws Base64DecodingException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e.getMessage());
        }
    }

    /** No line breaks. */
    public static String encode(byte[] b) {
        return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }
}
