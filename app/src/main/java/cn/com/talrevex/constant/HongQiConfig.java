package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Hongqi merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class HongQiConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${hongqi.appIds}")
    private Set<Long> appIds;

    @Value("${hongqi.clientId}")
    private String clientId;

    @Value("${hongqi.tacticsCode}")
    private String tacticsCode;

    /**
     * prefix of the virtual goods codes that carry credits, e.g. VC100
     */
    @Value("${hongqi.virtualCreditsGoods}")
    private String virtualCreditsGoods;

    @Value("${hongqi.authClientId}")
    private String authClientId;

    @Value("${hongqi.authSecret}")
    private String authSecret;

    /**
     * auth server address, ending with its separator; realms is appended
     */
    @Value("${hongqi.authServerUrl}")
    private String authServerUrl;

    @Value("${hongqi.realms}")
    private String realms;

    /**
     * true when appId is one of the configured app ids
     */
    public Boolean isHongQiAppId(Long appId) {
        return appId != null && appIds.contains(appId);
    }

    public String getClientId() {
        return clientId;
    }

    public String getTacticsCode() {
        return tacticsCode;
    }

    public String getVirtualCreditsGoods() {
        return virtualCreditsGoods;
    }

    public String getAuthClientId() {
        return authClientId;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getAuthServerUrl() {
        return authServerUrl;
    }

    public String getRealms() {
        return realms;
    }

}
