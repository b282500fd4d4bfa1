// Stand-in for the maker's Blowfish utility (wolf utils, not served by any registry): hands on to the JDK's
// Blowfish cipher (ECB, PKCS5 padding); the text out is URL-safe Base64.
package cn.com.talrevex.wolf.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishUtils {

    private BlowfishUtils() {
    }

    /** data encrypted with key (its UTF-8 bytes, 4 to 56 of them). */
    public static String encryptBlowfish(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sealed);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("blowfish encrypt failed", e);
        }
    }
}
