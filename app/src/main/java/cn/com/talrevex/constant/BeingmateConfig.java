package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Beingmate merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class BeingmateConfig {

    @Value("${beingmate.appKey}")
    private String appKey;

    @Value("${beingmate.appSecret}")
    private String appSecret;

    /**
     * address of the JWT token call
     */
    @Value("${beingmate.jwttokenUrl}")
    private String jwttokenUrl;

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getJwttokenUrl() {
        return jwttokenUrl;
    }

}
