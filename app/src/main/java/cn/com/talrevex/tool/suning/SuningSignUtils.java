/*
 * Prepares and reads Suning messages held as maps. getSign writes a SHA256withRSA signature into
 * the map, encrypt replaces params with AES ciphertext and adds the RSA-wrapped AES key, and
 * decrypt merges decrypted response fields into a copy. getSign and encrypt both change the map
 * passed in. The caller sets the order between them: getSign covers every field except sign, so
 * signing after encrypt covers the ciphertext and encryptKey, while signing before it covers the
 * plain params.
 */
package cn.com.talrevex.tool.suning;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SignAlgorithm;

/**
 * 苏宁报文的签名（RSA2）与 params 字段加解密
 */
public class SuningSignUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SuningSignUtils.class);

    private static final String SIGN = "sign";
    private static final String PARAMS = "params";
    private static final String ENCRYPT_KEY = "encryptKey";

    private SuningSignUtils() {
    }

    /**
     * 除 sign 和空值外的字段按 key 升序拼成 k1=v1&k2=v2，用 Base64 的 PKCS#8 私钥做 SHA256withRSA，
     * Base64 签名放入 bizMap 的 sign
     */
    public static void getSign(Map<String, Object> bizMap, String privateKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(bizMap).entrySet()) {
            // Emptiness is judged on toString, so a value that prints as empty is skipped too,
            // e.g. {b=2, a=, sign=old} signs b=2 only.
            if (SIGN.equals(entry.getKey()) || entry.getValue() == null || StringUtils.isEmpty(entry.getValue().toString())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] sign = SecureUtil.sign(SignAlgorithm.SHA256withRSA, privateKey, null)
                .sign(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Overwrites any earlier sign entry, which was left out of the signed text.
        bizMap.put(SIGN, Base64.getEncoder().encodeToString(sign));
    }

    /**
     * 用 aesKey 加密 bizMap 的 params（Base64），并用苏宁公钥（Base64 的 X.509）RSA 加密 aesKey 放入 encryptKey
     */
    public static void encrypt(String aesKey, String publicKey, Map<String, Object> bizMap) {
        Object params = bizMap.get(PARAMS);
        if (params != null) {
            // Non-string params are encrypted in their toString form.
            bizMap.put(PARAMS, EncryptUtil.encryptBase64DecorateAES(params.toString(), aesKey));
        }
        // encryptKey is written even when params is absent; the AES key text is RSA-encrypted with
        // the public key and Base64-encoded.
        bizMap.put(ENCRYPT_KEY, new RSA(null, publicKey).encryptBase64(aesKey, StandardCharsets.UTF_8, KeyType.PublicKey));
    }

    /**
     * 值转为字符串的可修改 map，null 值保持 null
     */
    public static Map<String, String> toStringMap(Map<String, Object> map) {
        // Returns a new HashMap with the same keys and leaves the input untouched.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return result;
    }

    /**
     * 响应报文：params 为 aesKey 加密的 json 时，解密后把其中字段并入返回的 map；
     * 其余字段原样保留。params 无法解密时按明文字段处理。
     */
    public static Map<String, Object> decrypt(String aesKey, Map<String, Object> responseMap) {
        // Works on a copy, so responseMap is not modified.
        Map<String, Object> result = new HashMap<>(responseMap);
        Object params = responseMap.get(PARAMS);
        if (params instanceof String && StringUtils.isNotBlank((String) params)) {
            try {
                // Decrypted fields overwrite same-named ones, e.g. {params=<cipher>, code=0} with
                // plaintext {"code":"1","x":2} gives code=1 and x=2, with the ciphertext still
                // under params; any failure, including non-object JSON, leaves the plain copy.
                result.putAll(JSON.parseObject(EncryptUtil.decryptBase64DecorateAES((String) params, aesKey)));
            } catch (Exception e) {
                LOGGER.warn("苏宁响应params解密失败, params={}", params, e);
            }
        }
        return result;
    }
}
