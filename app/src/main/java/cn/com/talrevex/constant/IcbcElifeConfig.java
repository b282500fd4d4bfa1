package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the ICBC e-life merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class IcbcElifeConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${icbcelife.appIds}")
    private Set<Long> appIds;

    /**
     * partner RSA public key (Base64 X.509) the request data is encrypted with
     */
    @Value("${icbcelife.publicKey}")
    private String publicKey;

    @Value("${icbcelife.platformCode}")
    private String platformCode;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPlatformCode() {
        return platformCode;
    }

}
