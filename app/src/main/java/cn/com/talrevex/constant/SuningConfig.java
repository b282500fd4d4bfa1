package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Suning merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class SuningConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${suning.appIds}")
    private Set<Long> appIds;

    @Value("${suning.deductionUrl}")
    private String deductionUrl;

    @Value("${suning.openAppId}")
    private String openAppId;

    @Value("${suning.signkeyIndex}")
    private String signkeyIndex;

    /**
     * our RSA private key (Base64 PKCS#8) the requests are signed with
     */
    @Value("${suning.talrevexPrivateKey}")
    private String talrevexPrivateKey;

    /**
     * AES key of the params (32 hex digits)
     */
    @Value("${suning.talrevexAesKey}")
    private String talrevexAesKey;

    /**
     * partner RSA public key (Base64 X.509)
     */
    @Value("${suning.suningPublicKey}")
    private String suningPublicKey;

    @Value("${suning.userInfoUrl}")
    private String userInfoUrl;

    @Value("${suning.grantSource}")
    private String grantSource;

    @Value("${suning.virtualUrl}")
    private String virtualUrl;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getDeductionUrl() {
        return deductionUrl;
    }

    public String getOpenAppId() {
        return openAppId;
    }

    public String getSignkeyIndex() {
        return signkeyIndex;
    }

    public String getTalrevexPrivateKey() {
        return talrevexPrivateKey;
    }

    public String getTalrevexAesKey() {
        return talrevexAesKey;
    }

    public String getSuningPublicKey() {
        return suningPublicKey;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getGrantSource() {
        return grantSource;
    }

    public String getVirtualUrl() {
        return virtualUrl;
    }

}
