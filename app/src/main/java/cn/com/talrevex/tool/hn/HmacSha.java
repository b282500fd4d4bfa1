/*
 * Computes HMAC-SHA1 over UTF-8 text and returns it as uppercase hex.
 */
package cn.com.talrevex.tool.hn;

import java.nio.charset.StandardCharsets;

import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;

/**
 * HMAC-SHA1 签名
 */
public class HmacSha {

    private HmacSha() {
    }

    /**
     * 以 key（UTF-8）对 data（UTF-8）做 HmacSHA1，返回大写十六进制
     */
    public static String encryptHMAC(String data, String key) {
        // The 20-byte MAC gives 40 hex characters; Hutool's lowercase hex is uppercased
        // afterwards.
        return new HMac(HmacAlgorithm.HmacSHA1, key.getBytes(StandardCharsets.UTF_8)).digestHex(data, StandardCharsets.UTF_8).toUpperCase();
    }
}
