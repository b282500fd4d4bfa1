/*
 * Static RSA-PSS signing and verification, HMAC-SHA256 and SHA-256 helpers; the string overloads
 * first turn Base64 DER key text into key objects and then call the key overloads. All text is
 * encoded as UTF-8; hashes and MACs come back as lowercase hex, and signatures as Base64.
 */
package cn.com.talrevex.tool.huawei;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 签名工具类
 */
public class SignUtils {

    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final String SHA256 = "SHA-256";

    private static final String SHA256_WITH_RSA_PSS = "SHA256withRSA/PSS";

    private static final String RSA = "RSA";

    static {
        // Runs once when the class loads, registering the Bouncy Castle provider so the
        // "SHA256withRSA/PSS" algorithm name can be resolved by Signature.getInstance.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String hmacSHA256(String plainText, String key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        // The key is the UTF-8 bytes of the string, not a decoded value, and the result is 64
        // lowercase hex characters.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(DEFAULT_CHARSET), HMAC_SHA256);
        mac.init(secretKeySpec);
        return Hex.encodeHexString(mac.doFinal(plainText.getBytes(DEFAULT_CHARSET)));
    }

    public static String sha256(String plainText) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance(SHA256);
        messageDigest.update(plainText.getBytes(DEFAULT_CHARSET));
        return Hex.encodeHexString(messageDigest.digest());
    }

    public static String sign(String plainText, String privateKeyStr) throws Exception {
        // privateKeyStr must be Base64 of a PKCS#8 DER key; it is parsed again on every call.
        return sign(plainText, getPrivateKey(privateKeyStr));
    }

    public static String sign(String plainText, PrivateKey privateKey) throws Exception {
        // PSS signing is randomised, so signing the same text twice gives different Base64
        // strings, and both still verify.
        Signature signature = Signature.getInstance(SHA256_WITH_RSA_PSS);
        signature.initSign(privateKey);
        signature.update(plainText.getBytes(DEFAULT_CHARSET));
        return Base64.encodeBase64String(signature.sign());
    }

    public static boolean verifySign(String plainText, String signText, String publicKeyStr) throws Exception {
        return verifySign(plainText, signText, getPublicKey(publicKeyStr));
    }

    public static boolean verifySign(String plainText, String signText, PublicKey publicKey) throws Exception {
        Signature verifySign = Signature.getInstance(SHA256_WITH_RSA_PSS);
        verifySign.initVerify(publicKey);
        verifySign.update(plainText.getBytes(DEFAULT_CHARSET));
        // signText is Base64-decoded before the check; a mismatch returns false.
        return verifySign.verify(Base64.decodeBase64(signText));
    }

    public static PublicKey getPublicKey(String publicKeyStr) throws Exception {
        // The string must be Base64 of an X.509 SubjectPublicKeyInfo DER structure; bad input
        // throws InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        return keyFactory.generatePublic(keySpec);
    }

    public static PrivateKey getPrivateKey(String key) throws Exception {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(key));
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        return keyFactory.generatePrivate(keySpec);
    }

}
