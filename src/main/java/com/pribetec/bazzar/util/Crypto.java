package com.pribetec.bazzar.util;

import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Token helpers: masking tokens in text that may reach a player or a log, and the base64url
 * decoding that reading a JWT's claims needs.
 */
public final class Crypto {

    private static final String MASK = "***";
    /** "Bearer" and the value after it, in any case, e.g. an Authorization header echoed back. */
    private static final Pattern BEARER = Pattern.compile("(?i)\\bBearer\\s+[^\\s\"',;]+");
    /**
     * Three base64url segments joined by dots whose first one starts with "eyJ", the encoding of
     * {@code {"}: the shape of a JWT. The prefix keeps host names and versions such as 1.2.3
     * from being masked. The signature segment may be empty (unsigned tokens).
     */
    private static final Pattern JWT = Pattern.compile("eyJ[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");

    private Crypto() {}

    /**
     * Returns the text with every Bearer value and JWT-shaped token replaced by a mask. Null
     * becomes "".
     */
    public static String sanitize(String text) {
        if (text == null) return "";
        // Bearer values go first, so "Bearer eyJ..." leaves one mask rather than two.
        String masked = BEARER.matcher(text).replaceAll("Bearer " + MASK);
        return JWT.matcher(masked).replaceAll(MASK);
    }

    /**
     * Decodes base64url (the '-' and '_' alphabet). The JDK's URL decoder accepts the input with
     * or without '=' padding, which is why JWT segments, sent without it, decode as they are.
     * Malformed input throws IllegalArgumentException.
     */
    public static byte[] base64UrlDecode(String s) {
        return Base64.getUrlDecoder().decode(s.trim());
    }
}
