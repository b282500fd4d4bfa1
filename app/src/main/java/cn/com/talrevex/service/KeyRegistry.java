/*
 * Resolves the keys needed for encryption, decryption and signature verification from key metadata
 * or certificate alias.
 */
package cn.com.talrevex.service;

import java.security.Key;
import java.security.cert.Certificate;

public interface KeyRegistry {

    /**
     * 获取加密或解密所需的私钥
     */
    Key getKey(KeyMetadata keyMetadata) ;

    /**
     * 获取验签所需的公钥
     */
    Certificate getCertificate(String alias);

}
