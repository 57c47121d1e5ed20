package com.zaltavik.analysis.utils.base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 bytes, used for stored event values and for the registration's device block.
 */
public class Crypto {
    public static String base64Encode(String value) {
        return Base64.encodeBase64(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String encrypt(String value) {
        return base64Encode(value);
    }
}
