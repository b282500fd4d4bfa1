// Stand-in for the Zhejiang Tailong Commercial Bank open-platform SDK's SM2Util (a bank SDK, not served by
// any registry), as used by RemoteTaiLongServiceImpl to send its random key encrypted and signed; the work is
// handed to Bouncy Castle. Keys are hex text: the private key the 32-byte scalar d (64 hex digits), the
// public key the uncompressed point 04||x||y (130 hex digits; 128 without the 04 prefix are taken too).
// The caller gives no sign of the forms, so the GM/T 0003-2012 ones are chosen here: cipher text C1C3C2 as
// hex (C1 with its 04 prefix), signatures DER-encoded (r, s) as hex, user id the merchant's app id (UTF-8).
package com.zjtlcb.fcloud.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

public final class SM2Util {

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE);

    private SM2Util() {
    }

    public static String encryptByPublicKey(String text, String publicKey) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(publicKey), new SecureRandom()));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return Hex.toHexString(engine.processBlock(data, 0, data.length));
    }

    public static String decryptByPrivateKey(String cipherText, String privateKey) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, privateKey(privateKey));
        byte[] data = Hex.decode(cipherText);
        return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
    }

    public static String signByPrivateKey(String text, String privateKey, String userId) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithID(new ParametersWithRandom(privateKey(privateKey), new SecureRandom()),
                userId.getBytes(StandardCharsets.UTF_8)));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        return Hex.toHexString(signer.generateSignature());
    }

    public static boolean verifyByPublicKey(String sign, String publicKey, String userId, String text) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ParametersWithID(publicKey(publicKey), userId.getBytes(StandardCharsets.UTF_8)));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        return signer.verifySignature(Hex.decode(sign));
    }

    private static ECPublicKeyParameters publicKey(String hex) {
        String point = hex.length() == 128 ? "04" + hex : hex;
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Hex.decode(point)), DOMAIN);
    }

    private static ECPrivateKeyParameters privateKey(String hex) {
        return new ECPrivateKeyParameters(new BigInteger(hex, 16), DOMAIN);
    }
}
