package com.dralatec.util;

/**
 * Stand-in for the core library's Base64 helper, handing on to the JDK's encoder.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
