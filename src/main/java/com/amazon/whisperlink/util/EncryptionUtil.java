/*
 * Turns a string into a fixed-length hex fingerprint by hashing its UTF-8 bytes with SHA-256.
 */
package com.amazon.whisperlink.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public final class EncryptionUtil {
    private EncryptionUtil() {
    }

    /** SHA-256 of the UTF-8 bytes, as 64 lower-case hex digits. */
    public static String oneWayHash(String input) {
        try {
            // A null input throws NullPointerException from getBytes, before any hashing is done.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A negative byte is formatted as its unsigned value, so (byte) -1 becomes "ff",
                // and "%02x" pads small values. Each of the 32 digest bytes therefore gives
                // exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run and
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
