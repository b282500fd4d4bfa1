/*
 * Builds an uppercase MD5 signature over parameters sorted by key, with the app secret appended
 * directly after the last pair.
 */
package cn.com.talrevex.tool.haoxiangni;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import cn.hutool.crypto.SecureUtil;

/**
 * 好想你接口签名
 */
public class SignUtils {

    private static final String SIGN = "sign";

    private SignUtils() {
    }

    /**
     * 除 sign 和 null 值外的参数按 key 升序拼成 k1=v1&k2=v2（字符串和数字取原值，其余取 json），
     * 末尾直接拼接 appSecret，取 32 位大写 MD5
     */
    public static String getSign(Map<String, Object> params, String appSecret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            Object value = entry.getValue();
            if (SIGN.equals(entry.getKey()) || value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Strings and numbers are used as they are; booleans, maps, lists and other objects
            // become fastjson text, e.g. {a=1, b=[2], sign=x} gives a=1&b=[2].
            String text = value instanceof CharSequence || value instanceof Number ? value.toString() : JSON.toJSONString(value);
            sb.append(entry.getKey()).append('=').append(text);
        }
        // There is no separator before the secret, e.g. a=1 becomes a=1secret; with no pairs, only
        // the secret is hashed.
        sb.append(appSecret);
        return SecureUtil.md5(sb.toString()).toUpperCase();
    }
}
