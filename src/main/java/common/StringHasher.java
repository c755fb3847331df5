/*
 * Turns a string into a fixed-length fingerprint: the SHA-256 of its UTF-8 bytes, written as 64
 * lower-case hex digits.
 */
package common;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringHasher {

    private StringHasher() {
    }

    /**
     * The SHA-256 digest of the value in lower-case hex. A null value hashes like "".
     */
    @NonNull
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x pads each byte to two digits and prints a negative byte unsigned, so 0x0a gives
            // "0a" and -1 gives "ff".
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
