package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Tailong Bank services, re-read on a config refresh.
 * SM2 keys are hex: our private key is the 64-digit scalar, the bank's public key 04||x||y.
 */
@Configuration
@RefreshScope
public class TailongBankConfig {

    @Value("${tailong.mechAppID}")
    private String mechAppID;

    /**
     * base address, ending with /; the service id is appended
     */
    @Value("${tailong.tlHttpUrl}")
    private String tlHttpUrl;

    /**
     * the bank's SM2 public key
     */
    @Value("${tailong.tlPublicKey}")
    private String tlPublicKey;

    /**
     * our SM2 private key
     */
    @Value("${tailong.sm2PrivateKey}")
    private String sm2PrivateKey;

    @Value("${tailong.appSecretKey}")
    private String appSecretKey;

    /**
     * Redis key of the cached access token
     */
    @Value("${tailong.accessTokenRedisKey}")
    private String accessTokenRedisKey;

    /**
     * seconds the access token is cached
     */
    @Value("${tailong.intervalTime}")
    private long intervalTime;

    public String getMechAppID() {
        return mechAppID;
    }

    public String getTlHttpUrl() {
        return tlHttpUrl;
    }

    public String getTlPublicKey() {
        return tlPublicKey;
    }

    public String getSm2PrivateKey() {
        return sm2PrivateKey;
    }

    public String getAppSecretKey() {
        return appSecretKey;
    }

    public String getAccessTokenRedisKey() {
        return accessTokenRedisKey;
    }

    public long getINTERVALTIME() {
        return intervalTime;
    }

}
