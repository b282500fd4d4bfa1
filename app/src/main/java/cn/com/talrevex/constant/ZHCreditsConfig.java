package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the ZH credits merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class ZHCreditsConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${zhcredits.appIds}")
    private Set<Long> appIds;

    /**
     * address every credits call is posted to
     */
    @Value("${zhcredits.newQueryCreditsHost}")
    private String newQueryCreditsHost;

    @Value("${zhcredits.partnerCode}")
    private String partnerCode;

    @Value("${zhcredits.updateCreditsTransCode}")
    private String updateCreditsTransCode;

    @Value("${zhcredits.getCreditsTransCode}")
    private String getCreditsTransCode;

    /**
     * salt of the request signature
     */
    @Value("${zhcredits.salt}")
    private String salt;

    /**
     * domain code
     */
    @Value("${zhcredits.wpaId}")
    private String wpaId;

    /**
     * true when appId is one of the configured app ids
     */
    public boolean isZHApp(Long appId) {
        return appId != null && appIds.contains(appId);
    }

    public String getNewQueryCreditsHost() {
        return newQueryCreditsHost;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getUpdateCreditsTransCode() {
        return updateCreditsTransCode;
    }

    public String getGetCreditsTransCode() {
        return getCreditsTransCode;
    }

    public String getSalt() {
        return salt;
    }

    public String getWpaId() {
        return wpaId;
    }

}
