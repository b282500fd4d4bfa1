// Stand-in for the Zhejiang Tailong Commercial Bank open-platform SDK's SM4Util (a bank SDK, not served by
// any registry), as used by RemoteTaiLongServiceImpl, by Bouncy Castle. The caller's key is free text of any
// length (seqNO + access token + app secret + random key), so a 16-byte SM4 key is derived from it: the first
// 16 bytes of its SM3 hash. The caller gives no sign of mode or encoding: SM4/ECB with PKCS#7 padding over
// the UTF-8 text, the cipher text as lowercase hex, is chosen here.
package com.zjtlcb.fcloud.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public final class SM4Util {

    private SM4Util() {
    }

    public static String encrypt(String text, String key) throws InvalidCipherTextException {
        return Hex.toHexString(run(true, text.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String decrypt(String cipherText, String key) throws InvalidCipherTextException {
        return new String(run(false, Hex.decode(cipherText), key), StandardCharsets.UTF_8);
    }

    private static byte[] run(boolean encrypt, byte[] data, String key) throws InvalidCipherTextException {
        byte[] keyBytes = Arrays.copyOf(SM3Util.hash(key.getBytes(StandardCharsets.UTF_8)), 16);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(keyBytes));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }
}
