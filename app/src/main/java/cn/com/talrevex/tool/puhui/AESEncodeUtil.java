/*
 * AES-encrypts and decrypts strings with a key taken from the secret's UTF-8 bytes, exchanging
 * ciphertext as Base64.
 */
package cn.com.talrevex.tool.puhui;

import java.nio.charset.StandardCharsets;

import cn.hutool.crypto.SecureUtil;

/**
 * AES/ECB/PKCS5Padding 加解密，密钥为 aesSecret 的 UTF-8 字节（16/24/32 字节），密文为 Base64
 */
public class AESEncodeUtil {

    private AESEncodeUtil() {
    }

    public static String aesEncrypt(String content, String aesSecret) {
        // ECB uses no IV, so equal plaintexts under the same secret always give equal ciphertexts.
        return SecureUtil.aes(aesSecret.getBytes(StandardCharsets.UTF_8)).encryptBase64(content, StandardCharsets.UTF_8);
    }

    public static String aesDecrypt(String content, String aesSecret) {
        return SecureUtil.aes(aesSecret.getBytes(StandardCharsets.UTF_8)).decryptStr(content, StandardCharsets.UTF_8);
    }
}
