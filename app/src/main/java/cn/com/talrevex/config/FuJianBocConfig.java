package cn.com.talrevex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Bank of China Fujian data services, re-read on a config refresh.
 * SM2 keys are hex: our private key is the 64-digit scalar, the partner's public key 04||x||y
 * (130 digits, or 128 without 04).
 */
@Configuration
@RefreshScope
public class FuJianBocConfig {

    @Value("${fjboc.appId}")
    private String appId;

    @Value("${fjboc.appSecret}")
    private String appSecret;

    /**
     * base address of the data upload calls
     */
    @Value("${fjboc.url}")
    private String url;

    @Value("${fjboc.verifyUserUrl}")
    private String verifyUserUrl;

    @Value("${fjboc.weChatAppKey}")
    private String weChatAppKey;

    @Value("${fjboc.weChatAppSecret}")
    private String weChatAppSecret;

    /**
     * base address of the activity log calls
     */
    @Value("${fjboc.weChatUrl}")
    private String weChatUrl;

    /**
     * partner SM2 public key: encrypts requests, verifies responses
     */
    @Value("${fjboc.shPublicKey}")
    private String shPublicKey;

    /**
     * our SM2 private key: signs requests, decrypts responses
     */
    @Value("${fjboc.ptPrivateKeyHex}")
    private String ptPrivateKeyHex;

    /**
     * suffix of the signed text of responses
     */
    @Value("${fjboc.signInfo}")
    private String signInfo;

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getUrl() {
        return url;
    }

    public String getVerifyUserUrl() {
        return verifyUserUrl;
    }

    public String getWeChatAppKey() {
        return weChatAppKey;
    }

    public String getWeChatAppSecret() {
        return weChatAppSecret;
    }

    public String getWeChatUrl() {
        return weChatUrl;
    }

    public String getSHPublicKey() {
        return shPublicKey;
    }

    public String getPTPrivateKeyHex() {
        return ptPrivateKeyHex;
    }

    public String getSignInfo() {
        return signInfo;
    }

}
