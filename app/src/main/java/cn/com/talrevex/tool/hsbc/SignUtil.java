/*
 * Loads a private key from PEM text or a PEM file with Bouncy Castle, converting both key-pair PEM
 * objects and bare private-key PEM objects into a JCA Key.
 */
package cn.com.talrevex.tool.hsbc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * 读取 PEM 格式的私钥
 */
public class SignUtil {

    private SignUtil() {
    }

    /**
     * pemConf 为 PEM 文本（含 -----BEGIN ...-----）或 PEM 文件路径；
     * 支持 PKCS#8（PRIVATE KEY）与 PKCS#1（RSA PRIVATE KEY）
     */
    public static Key readPrivateFromPEMFile(String pemConf) throws IOException {
        // Any input that contains -----BEGIN is taken as PEM content; anything else is treated as
        // a file path, trimmed and read as UTF-8.
        String pem = pemConf.contains("-----BEGIN")
                ? pemConf
                : new String(Files.readAllBytes(Paths.get(pemConf.trim())), StandardCharsets.UTF_8);
        try (Reader reader = new StringReader(pem); PEMParser parser = new PEMParser(reader)) {
            // Only the first PEM object is read, so later blocks in the text are ignored; empty
            // text yields null and ends in the IOException below.
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // Traditional blocks such as RSA PRIVATE KEY parse to PEMKeyPair, and PKCS#8 blocks
            // parse to PrivateKeyInfo; encrypted keys or certificates match neither and fall
            // through to the IOException.
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            }
            if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            }
            throw new IOException("不是PEM格式的私钥");
        }
    }
}
