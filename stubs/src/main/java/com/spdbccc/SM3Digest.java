// Stand-in for the SPDB credit card centre SDK's SM3Digest (a bank SDK, not served by any registry), as used
// by SpdBankApi: the SM3 hash of the bytes, by Bouncy Castle. The caller signs the text of the digest; it
// gives no sign of its case, so lowercase hex (64 digits) is chosen here.
package com.spdbccc;

import org.bouncycastle.util.encoders.Hex;

public final class SM3Digest {

    private SM3Digest() {
    }

    public static String digest(byte[] data) {
        org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return Hex.toHexString(out);
    }
}
