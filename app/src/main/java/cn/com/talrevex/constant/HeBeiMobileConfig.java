package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Hebei Mobile coupon merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class HeBeiMobileConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${hebeimobile.appIds}")
    private Set<Long> appIds;

    /**
     * true: a token cached in Redis is used before a new one is requested
     */
    @Value("${hebeimobile.tokenByCache}")
    private Boolean tokenByCache;

    @Value("${hebeimobile.askacc}")
    private String askacc;

    @Value("${hebeimobile.askcode}")
    private String askcode;

    @Value("${hebeimobile.channelCode}")
    private String channelCode;

    /**
     * REQURL of the token call
     */
    @Value("${hebeimobile.requestUrlToken}")
    private String requestUrlToken;

    /**
     * REQURL of the coupon call
     */
    @Value("${hebeimobile.requestUrlSendCard}")
    private String requestUrlSendCard;

    /**
     * gateway address every call is posted to
     */
    @Value("${hebeimobile.url}")
    private String url;

    /**
     * true when appId is one of the configured app ids
     */
    public boolean isHeBeiMobile(Long appId) {
        return appId != null && appIds.contains(appId);
    }

    public Boolean getTokenByCache() {
        return tokenByCache;
    }

    public String getAskacc() {
        return askacc;
    }

    public String getAskcode() {
        return askcode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getRequestUrlToken() {
        return requestUrlToken;
    }

    public String getRequestUrlSendCard() {
        return requestUrlSendCard;
    }

    public String getUrl() {
        return url;
    }

}
