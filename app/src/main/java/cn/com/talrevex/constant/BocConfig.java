package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Bank of China activity services, re-read on a config refresh.
 * SM2 keys are hex: our private key is the 64-digit scalar, the partner's public key 04||x||y
 * (130 digits, or 128 without 04).
 */
@Configuration
@RefreshScope
public class BocConfig {

    @Value("${boc.queryRankUrl}")
    private String queryRankUrl;

    @Value("${boc.wxAppkey}")
    private String wxAppkey;

    @Value("${boc.wxAppsecret}")
    private String wxAppsecret;

    /**
     * address of the WeChat card claim call
     */
    @Value("${boc.getwxcard}")
    private String getwxcard;

    /**
     * address of the WeChat card use call
     */
    @Value("${boc.usewxcard}")
    private String usewxcard;

    @Value("${boc.appId}")
    private String appId;

    @Value("${boc.appSecret}")
    private String appSecret;

    /**
     * base address of the task query
     */
    @Value("${boc.url}")
    private String url;

    /**
     * path of the task query, appended to url
     */
    @Value("${boc.queryTaskInfo}")
    private String queryTaskInfo;

    /**
     * partner SM2 public key: encrypts requests, verifies responses
     */
    @Value("${boc.shPublicKey}")
    private String shPublicKey;

    /**
     * suffix of the signed text of responses
     */
    @Value("${boc.signInfo}")
    private String signInfo;

    /**
     * our SM2 private key: signs requests, decrypts responses
     */
    @Value("${boc.ptPrivateKeyHex}")
    private String ptPrivateKeyHex;

    public String getQueryRankUrl() {
        return queryRankUrl;
    }

    public String getWxAppkey() {
        return wxAppkey;
    }

    public String getWxAppsecret() {
        return wxAppsecret;
    }

    public String getGetwxcard() {
        return getwxcard;
    }

    public String getUsewxcard() {
        return usewxcard;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getUrl() {
        return url;
    }

    public String getQueryTaskInfo() {
        return queryTaskInfo;
    }

    public String getSHPublicKey() {
        return shPublicKey;
    }

    public String getSignInfo() {
        return signInfo;
    }

    public String getPTPrivateKeyHex() {
        return ptPrivateKeyHex;
    }

}
