/*
 * Computes lower-case hex SHA-1 digests, either of a string's UTF-8 bytes or of a file's content,
 * which is read in 8 KB blocks.
 */
package cn.norvavio.moffice.plugin.app.parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Util {

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes; null for null.
     */
    public static String sha1(String text) {
        if (text == null) {
            return null;
        }
        return toHex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lower-case hex SHA-1 of the file's content; null when it can't be read.
     */
    public static String sha1File(String path) {
        MessageDigest digest = digest();
        // try-with-resources closes the file even when a read fails, and a read failure returns
        // null.
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble, then the low one, so byte 0x0A gives "0a" and -1 gives "ff";
            // the mask drops the sign bits.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
