/*
 * Encrypts a UTF-8 string with 3DES under a hex-encoded key and returns the ciphertext as
 * lowercase hex.
 */
package cn.com.talrevex.tool;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;

/**
 * 3DES（DESede/ECB/PKCS5Padding）加密敏感字段
 */
public class DES3Tool {

    private DES3Tool() {
    }

    /**
     * 用对称密钥加密 value，返回小写十六进制密文。
     * 密钥为十六进制串：24 字节（48 位）直接使用，16 字节（32 位）按 K1K2K1 扩展为 24 字节。
     */
    public static String getEncryptedValue(String value, String symmetricKey) throws Exception {
        byte[] key = HexUtil.decodeHex(symmetricKey);
        if (key.length == 16) {
            byte[] full = Arrays.copyOf(key, 24);
            // A 16-byte key K1K2 becomes K1K2K1: bytes 0..7 are copied into positions 16..23, so a
            // 32-character hex key yields a 24-byte key, while other lengths pass through
            // unchanged.
            System.arraycopy(key, 0, full, 16, 8);
            key = full;
        }
        return SecureUtil.desede(key).encryptHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
