// Stand-in for the SPDB credit card centre SDK's SM2Signature (a bank SDK, not served by any registry), as
// used by SpdBankApi; the work is handed to Bouncy Castle. Keys are hex text: the private key the 32-byte
// scalar d (64 hex digits), the public key the uncompressed point 04||x||y (130 hex digits; 128 without the
// 04 prefix and compressed points are taken too). The user id is the caller's client id (UTF-8). The caller
// gives no sign of the signature's byte form: DER-encoded (r, s), the GM/T 0009 form, is chosen here.
package com.spdbccc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

public final class SM2Signature {

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE);

    private SM2Signature() {
    }

    public static byte[] createSign(String privateKey, String userId, byte[] data) {
        ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(privateKey, 16), DOMAIN);
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithID(new ParametersWithRandom(key, new SecureRandom()),
                userId.getBytes(StandardCharsets.UTF_8)));
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new IllegalStateException("SM2 sign failed", e);
        }
    }

    public static boolean verifySign(String publicKey, String userId, byte[] sign, byte[] data) {
        String hex = publicKey.length() == 128 ? "04" + publicKey : publicKey;
        ECPublicKeyParameters key = new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Hex.decode(hex)), DOMAIN);
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ParametersWithID(key, userId.getBytes(StandardCharsets.UTF_8)));
        signer.update(data, 0, data.length);
        return signer.verifySignature(sign);
    }
}
