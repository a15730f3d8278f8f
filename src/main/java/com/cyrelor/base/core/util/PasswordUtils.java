/*
 * Hashes the UTF-8 bytes of the password with SHA-256 and writes the 32-byte digest as 64
 * lowercase hex digits.
 */
package com.cyrelor.base.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The form in which a password is sent to the server: hex SHA-256 of the password. */
public class PasswordUtils {

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, so byte 0xAB gives "ab" and
                // every byte gives exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
