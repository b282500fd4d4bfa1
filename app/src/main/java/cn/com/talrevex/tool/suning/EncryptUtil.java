/*
 * Encrypts and decrypts message fields with AES, taking the key from aesKey's UTF-8 bytes and
 * exchanging ciphertext as Base64.
 */
package cn.com.talrevex.tool.suning;

import java.nio.charset.StandardCharsets;

import cn.hutool.crypto.SecureUtil;

/**
 * 苏宁报文字段的 AES 加解密：AES/ECB/PKCS5Padding，密钥为 aesKey 的 UTF-8 字节（16/24/32 字节），密文为 Base64
 */
public class EncryptUtil {

    private EncryptUtil() {
    }

    public static String encryptBase64DecorateAES(String data, String aesKey) {
        return SecureUtil.aes(aesKey.getBytes(StandardCharsets.UTF_8)).encryptBase64(data, StandardCharsets.UTF_8);
    }

    public static String decryptBase64DecorateAES(String data, String aesKey) {
        // Throws when the text is not valid Base64 or the padding does not check out;
        // SuningSignUtils.decrypt catches this.
        return SecureUtil.aes(aesKey.getBytes(StandardCharsets.UTF_8)).decryptStr(data, StandardCharsets.UTF_8);
    }
}
