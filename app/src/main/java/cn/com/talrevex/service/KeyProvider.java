/*
 * Looks up private keys by alias and password, and certificates or certificate chains by alias,
 * through the KeyProvider contract.
 */
package cn.com.talrevex.service;

import java.security.Key;
import java.security.cert.Certificate;

public interface KeyProvider {

    /**
     * 获取指定别名的私钥
     */
    Key getKey(String alias, String password);

    /**
     * 获取指定别名的证书
     */
    Certificate getCertificate(String alias);

    Certificate[] getCertificateChain(String alias);

}
