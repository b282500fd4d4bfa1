package cn.com.talrevex.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * UnionPay keys, re-read on a config refresh: the key the credits (jidian) requests are signed
 * with, and each mini program's signing and 3DES keys. RSA private keys are Base64 PKCS#8, 3DES
 * keys 48 hex digits.
 */
@Configuration
@RefreshScope
public class UnionPayConstants {

    /**
     * our RSA private key, signs the credits (jidian) requests
     */
    @Value("${unionpay.privateKey}")
    private String privateKey;

    /**
     * JSON object: UnionPay mini program app id -> {"signPrivateKey", "symmetricKey"}
     */
    @Value("${unionpay.miniAppKeys}")
    private String miniAppKeys;

    private Map<String, MiniAppKey> miniAppKeyMap;

    @PostConstruct
    public void init() {
        miniAppKeyMap = JSON.parseObject(miniAppKeys, new TypeReference<Map<String, MiniAppKey>>() {
        });
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * our RSA private key for the mini program; null when it has none
     */
    public String getSignPrivateKey(String unionAppId) {
        MiniAppKey key = miniAppKeyMap.get(unionAppId);
        return key == null ? null : key.getSignPrivateKey();
    }

    /**
     * the 3DES key of the mini program's encrypted fields; null when it has none
     */
    public String getSymmetricKey(String unionAppId) {
        MiniAppKey key = miniAppKeyMap.get(unionAppId);
        return key == null ? null : key.getSymmetricKey();
    }

    public static class MiniAppKey {

        private String signPrivateKey;

        private String symmetricKey;

        public String getSignPrivateKey() {
            return signPrivateKey;
        }

        public void setSignPrivateKey(String signPrivateKey) {
            this.signPrivateKey = signPrivateKey;
        }

        public String getSymmetricKey() {
            return symmetricKey;
        }

        public void setSymmetricKey(String symmetricKey) {
            this.symmetricKey = symmetricKey;
        }
    }

}
