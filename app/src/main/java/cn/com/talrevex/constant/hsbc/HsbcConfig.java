/*
 * Reads HSBC settings as JSON objects keyed by app id and prepares them once the values are
 * injected; because the bean is refresh-scoped, this runs again whenever it is recreated. init
 * parses each object into a String map with parse. It then turns the bank public key map and our
 * private key map into RSA key objects keyed by Long app id. A malformed JSON object, a
 * non-numeric app id or bad key bytes makes init throw, so the bean is not created. The JWT key
 * stays PEM text here.
 */
package cn.com.talrevex.constant.hsbc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the HSBC bank apps, re-read on a config refresh. Every map is a JSON object keyed by
 * app id. RSA keys are Base64 DER (X.509 public, PKCS#8 private); the JWT key is PEM text of a
 * PKCS#8 RSA private key.
 */
@Configuration
@RefreshScope
public class HsbcConfig {

    /**
     * comma list of the HSBC app ids
     */
    @Value("${hsbc.appIds}")
    private Set<Long> appIds;

    /**
     * the bank's RSA public keys: encrypt the AES key, verify the responses
     */
    @Value("${hsbc.appId2HsbcKeyConf}")
    private String hsbcKeyConf;

    /**
     * our RSA private keys: sign the requests, decrypt the responses' AES key
     */
    @Value("${hsbc.appId2RsaTalrevexPrivateKeyConf}")
    private String rsaTalrevexPrivateKeyConf;

    /**
     * our JWT signing keys
     */
    @Value("${hsbc.appId2JwtKeyConf}")
    private String jwtKeyConf;

    /**
     * This setting and the next three are JSON objects of app id to address, parsed by init into
     * the matching UrlMap fields.
     */
    @Value("${hsbc.appId2UserInfoUrl}")
    private String userInfoUrl;

    @Value("${hsbc.appId2PointTaskListUrl}")
    private String pointTaskListUrl;

    @Value("${hsbc.appId2PointTaskStatusUrl}")
    private String pointTaskStatusUrl;

    @Value("${hsbc.appId2NewsPageUrl}")
    private String newsPageUrl;

    /**
     * The String maps keep the app id keys as text, as written in the JSON; only the two key maps
     * below are keyed by Long.
     */
    private Map<String, String> appId2HsbcKeyConfMap;

    private Map<String, String> appId2RsaTalrevexPrivateKeyConfMap;

    private Map<String, String> appId2JwtKeyConfMap;

    private Map<String, String> appId2UserInfoUrlMap;

    private Map<String, String> appId2PointTaskListUrlMap;

    private Map<String, String> appId2PointTaskStatusUrlMap;

    private Map<String, String> appId2NewsPageUrlMap;

    private Map<Long, PublicKey> appId2HsbcPublicKeyMap;

    private Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap;

    /**
     * Order matters: the String maps must be parsed before the key loops below read
     * appId2HsbcKeyConfMap and appId2RsaTalrevexPrivateKeyConfMap.
     */
    @PostConstruct
    public void init() throws GeneralSecurityException {
        appId2HsbcKeyConfMap = parse(hsbcKeyConf);
        appId2RsaTalrevexPrivateKeyConfMap = parse(rsaTalrevexPrivateKeyConf);
        appId2JwtKeyConfMap = parse(jwtKeyConf);
        appId2UserInfoUrlMap = parse(userInfoUrl);
        appId2PointTaskListUrlMap = parse(pointTaskListUrl);
        appId2PointTaskStatusUrlMap = parse(pointTaskStatusUrl);
        appId2NewsPageUrlMap = parse(newsPageUrl);

        // One RSA KeyFactory serves both loops; public keys need X.509 bytes and private keys
        // PKCS#8 bytes, or generatePublic or generatePrivate throws.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        appId2HsbcPublicKeyMap = new HashMap<>();
        for (Map.Entry<String, String> entry : appId2HsbcKeyConfMap.entrySet()) {
            // Long.valueOf turns a text key such as "10" into 10L, so callers look keys up with a
            // Long; a key such as "abc" throws NumberFormatException and fails init.
            appId2HsbcPublicKeyMap.put(Long.valueOf(entry.getKey()),
                    keyFactory.generatePublic(new X509EncodedKeySpec(decode(entry.getValue()))));
        }
        appId2RsaTalrevexPrivateKeyMap = new HashMap<>();
        for (Map.Entry<String, String> entry : appId2RsaTalrevexPrivateKeyConfMap.entrySet()) {
            appId2RsaTalrevexPrivateKeyMap.put(Long.valueOf(entry.getKey()),
                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decode(entry.getValue()))));
        }
    }

    /**
     * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, so a key
     * stored wrapped over several lines still decodes.
     */
    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Each value of the JSON object is read as a String; the result holds one entry per app id in
     * the object.
     */
    private static Map<String, String> parse(String json) {
        return JSON.parseObject(json, new TypeReference<Map<String, String>>() {
        });
    }

    /**
     * A null app id yields false instead of reaching the set lookup.
     */
    public boolean isHsbcApp(Long appId) {
        return appId != null && appIds.contains(appId);
    }

    public Set<Long> getAppIds() {
        return appIds;
    }

    /**
     * The getters hand out the maps held in the fields, so every caller shares the same instances.
     */
    public Map<String, String> getAppId2HsbcKeyConfMap() {
        return appId2HsbcKeyConfMap;
    }

    public Map<String, String> getAppId2RsaTalrevexPrivateKeyConfMap() {
        return appId2RsaTalrevexPrivateKeyConfMap;
    }

    public Map<String, String> getAppId2JwtKeyConfMap() {
        return appId2JwtKeyConfMap;
    }

    public Map<String, String> getAppId2UserInfoUrlMap() {
        return appId2UserInfoUrlMap;
    }

    public Map<String, String> getAppId2PointTaskListUrlMap() {
        return appId2PointTaskListUrlMap;
    }

    public Map<String, String> getAppId2PointTaskStatusUrlMap() {
        return appId2PointTaskStatusUrlMap;
    }

    public Map<String, String> getAppId2NewsPageUrlMap() {
        return appId2NewsPageUrlMap;
    }

    public Map<Long, PublicKey> getAppId2HsbcPublicKeyMap() {
        return appId2HsbcPublicKeyMap;
    }

    public Map<Long, PrivateKey> getAppId2RsaTalrevexPrivateKeyMap() {
        return appId2RsaTalrevexPrivateKeyMap;
    }

}
