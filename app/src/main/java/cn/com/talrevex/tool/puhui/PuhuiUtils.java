/*
 * Computes the lowercase MD5 request signature from sorted parameters plus a secret, and turns a
 * parameter map into HTTP headers.
 */
package cn.com.talrevex.tool.puhui;

import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import cn.hutool.crypto.SecureUtil;

/**
 * 浦惠到家请求头签名
 */
public class PuhuiUtils {

    private static final String SIGN = "sign";

    private PuhuiUtils() {
    }

    /**
     * 除 sign 和 null 值外的参数按 key 升序拼成 k1=v1&k2=v2，末尾直接拼接 md5Secret，取 32 位小写 MD5
     */
    public static String signToRequest(Map<String, String> params, String md5Secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Empty strings are kept and only nulls and the sign key are dropped, so {a=, b=2,
            // sign=x} with secret s hashes a=&b=2s.
            if (SIGN.equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append(md5Secret);
        return SecureUtil.md5(sb.toString());
    }

    /**
     * 每个参数一个请求头
     */
    public static Header[] getHeaders(Map<String, String> params) {
        // Headers follow the map's own iteration order, not the sorted order used for signing, and
        // null values are passed to BasicHeader unchanged.
        Header[] headers = new Header[params.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            headers[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }
        return headers;
    }
}
