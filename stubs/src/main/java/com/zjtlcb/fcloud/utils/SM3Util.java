// Stand-in for the Zhejiang Tailong Commercial Bank open-platform SDK's SM3Util (a bank SDK, not served by
// any registry), as used by RemoteTaiLongServiceImpl for the message consistency sign: the SM3 hash of the
// UTF-8 text, by Bouncy Castle, as lowercase hex (the caller gives no sign of the case; verify ignores it).
package com.zjtlcb.fcloud.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class SM3Util {

    private SM3Util() {
    }

    public static String sign(String text) {
        return Hex.toHexString(hash(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean verify(String text, String sign) {
        return sign != null && sign.equalsIgnoreCase(sign(text));
    }

    static byte[] hash(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return out;
    }
}
