// Stand-in for the SPDB credit card centre SDK's SM4Crypto (a bank SDK, not served by any registry), as used
// by SpdBankApi, by Bouncy Castle. The caller passes the key as configured text and Base64-encodes the bytes
// itself. It gives no sign of the mode or key form, so the common ones are chosen here: SM4/ECB with PKCS#7
// padding, the key 32 hex digits (16 bytes).
package com.spdbccc;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public final class SM4Crypto {

    private SM4Crypto() {
    }

    public static byte[] encrypt(byte[] data, String key) {
        return run(true, data, key);
    }

    public static byte[] decrypt(byte[] data, String key) {
        return run(false, data, key);
    }

    private static byte[] run(boolean encrypt, byte[] data, String key) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(Hex.decode(key)));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException("SM4 " + (encrypt ? "encrypt" : "decrypt") + " failed", e);
        }
        return Arrays.copyOf(out, length);
    }
}
