// Stand-in for the credits SDK's SignTool (an outside library of the maker, not served by any registry).
// Written from its callers: they put appKey, timestamp, the business params and "appSecret" into one map,
// call sign(map), then drop "appSecret" and send the result under the key "sign". The signature covers every
// entry the map holds when it is called (BaiguoyuanApi removes an old "sign" first for that reason).
// Form chosen here: the non-null entries sorted by key, joined as key=value&key=value, MD5, lowercase hex.
package cn.com.talrevex.credits.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

public final class SignTool {

    private SignTool() {
    }

    /**
     * Signs all entries of the map; the caller puts the app secret in it under "appSecret" beforehand.
     */
    public static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return DigestUtils.md5Hex(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The signed request map: the given entries plus "sign", computed with the app secret, which is not kept.
     */
    static Map<String, String> signedMap(Map<String, String> params, String appSecret) {
        params.put("appSecret", appSecret);
        String sign = sign(params);
        params.remove("appSecret");
        params.put("sign", sign);
        return params;
    }
}
