package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Inoherb merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class InoherbConstant {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${inoherb.appIds}")
    private Set<Long> appId;

    /**
     * true: a new token is fetched on every call, without the Redis cache
     */
    @Value("${inoherb.oldToken}")
    private Boolean oldToken;

    @Value("${inoherb.developerApiDomain}")
    private String developerApiDomain;

    @Value("${inoherb.developerAppId}")
    private String developerAppId;

    @Value("${inoherb.developerAppSecret}")
    private String developerAppSecret;

    /**
     * key of the virtual goods token
     */
    @Value("${inoherb.developerThirdPartySecret}")
    private String developerThirdPartySecret;

    public Set<Long> getAppId() {
        return appId;
    }

    public Boolean getOldToken() {
        return oldToken;
    }

    public String getDeveloperApiDomain() {
        return developerApiDomain;
    }

    public String getDeveloperAppId() {
        return developerAppId;
    }

    public String getDeveloperAppSecret() {
        return developerAppSecret;
    }

    public String getDeveloperThirdPartySecret() {
        return developerThirdPartySecret;
    }

}
