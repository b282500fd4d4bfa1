/*
 * Hashes text with SHA-256 using Commons Codec, which encodes the input as UTF-8 bytes before
 * hashing.
 */
package cn.com.talrevex.api.tools.abc;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 农行接口签名：SHA-256，小写十六进制
 */
public final class SHAEncrypt4ABCUtils {

    private SHAEncrypt4ABCUtils() {
    }

    public static String encrypt(String text) {
        return DigestUtils.sha256Hex(text);
    }
}
