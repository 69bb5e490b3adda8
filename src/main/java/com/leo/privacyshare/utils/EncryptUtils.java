/*
 * Hashes a string or a whole file with the named MessageDigest algorithm, and both paths end in
 * toHex, two characters per byte.
 */
package com.leo.privacyshare.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests as lower-case hex, the form of the server's file hashes and request signatures.
 */
public class EncryptUtils {

    public static String digest(String text, String algorithm) throws Exception {
        // The text is hashed as its UTF-8 bytes, so the result depends on that encoding.
        return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getFileDigest(File file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // Reads in 8 KB blocks so a large file is never held in memory whole.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff makes the byte unsigned, and %02x keeps the leading zero: byte 10 gives "0a",
            // byte -1 gives "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
