/*
 * Holds the new supplier's two access token addresses, one to obtain a token and one to refresh
 * it, plus the app key and secret, injected from newmng.*. The class only returns them.
 */
package cn.com.talrevex.constant.mng;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the new supplier access token, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class NewMngConfig {

    @Value("${newmng.getAccessTokenUrl}")
    private String getAccessTokenUrl;

    @Value("${newmng.refreshAccessTokenUrl}")
    private String refreshAccessTokenUrl;

    @Value("${newmng.appKey}")
    private String appKey;

    @Value("${newmng.appSecret}")
    private String appSecret;

    public String getGetAccessTokenUrl() {
        return getAccessTokenUrl;
    }

    public String getRefreshAccessTokenUrl() {
        return refreshAccessTokenUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

}
