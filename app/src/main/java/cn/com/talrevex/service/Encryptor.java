/*
 * Declares an Encryptor contract for encrypting and decrypting bytes with a named algorithm, and
 * for deriving keys from seeds.
 */
package cn.com.talrevex.service;

import java.security.Key;

public interface Encryptor {

    byte[] encrypt(String algorith, byte[] content, Key key) throws RuntimeException;

    byte[] decrypt(String algorith, byte[] content, Key key) throws RuntimeException;

    Key generateKey(String algorith, int keysize, byte[] seed);

}
