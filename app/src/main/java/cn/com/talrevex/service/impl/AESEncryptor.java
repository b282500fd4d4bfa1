/*
 * Wraps the JCE Cipher and KeyGenerator APIs for symmetric encryption. encrypt and decrypt build a
 * fresh Cipher on each call from the transformation string, and generateKey derives a key from
 * seed bytes the caller supplies. The static block registers Bouncy Castle once, when the class
 * loads, so transformation names that it provides can be resolved. Every checked exception is
 * rethrown wrapped in a RuntimeException.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.service.Encryptor;

import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESEncryptor implements Encryptor {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public byte[] encrypt(String algorithm, byte[] text, Key key) {
        try {
            // A new local Cipher on each call means no cipher state is shared between calls or
            // threads.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(text);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public byte[] decrypt(String algorithm, byte[] cryptograph, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(cryptograph);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Key generateKey(String algorithm, int bits, byte[] key) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            // 以传入的密钥字节作为种子，保证相同输入生成相同密钥
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(key);
            // The bit size must be one the algorithm accepts, for example 128 for AES; otherwise
            // init throws and the call fails with a RuntimeException.
            generator.init(bits, secureRandom);
            SecretKey secretKey = generator.generateKey();
            // Re-wrapping the encoded bytes gives a plain SecretKeySpec tagged with the given
            // algorithm name.
            return new SecretKeySpec(secretKey.getEncoded(), algorithm);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
