/*
 * Produces random nonce strings and SHA256withRSA signatures for UnionPay request parameters; sign
 * builds the sorted query string itself, so callers pass the raw parameter map.
 */
package cn.com.talrevex.tool;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.SignAlgorithm;

/**
 * 银联接口的随机串与签名
 */
public class UnionPayBankUtil {

    private static final String SIGNATURE = "signature";

    private UnionPayBankUtil() {
    }

    /**
     * 16 位字母与数字的随机串
     */
    public static String createNonceStr() {
        return RandomUtil.randomString(16);
    }

    /**
     * 签名：除 signature 和空值外的参数按 key 升序拼成 k1=v1&k2=v2，
     * 用 Base64 编码的 PKCS#8 RSA 私钥做 SHA256withRSA，返回 Base64 签名。
     */
    public static String sign(Map<String, String> params, String privateKey) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in natural String order, e.g. {b=2, a=1, signature=x, c=}
        // yields a=1&b=2; a null key makes the copy throw.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (SIGNATURE.equals(entry.getKey()) || StringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // The separator goes only between pairs, so there is no leading or trailing &, and a
            // map whose entries are all skipped signs the empty string.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] sign = SecureUtil.sign(SignAlgorithm.SHA256withRSA, privateKey, null)
                .sign(sb.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sign);
    }
}
