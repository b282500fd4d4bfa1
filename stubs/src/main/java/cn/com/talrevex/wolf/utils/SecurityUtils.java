// Stand-in for the maker's security utility (wolf utils, not served by any registry): the members its
// callers use, handed on to the JDK.
package cn.com.talrevex.wolf.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String encode2StringByBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** The MD5 of text's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String encode2StringByMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
