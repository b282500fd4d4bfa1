package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Erweihuo merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class ErweihuoConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${erweihuo.appIds}")
    private Set<Long> appIds;

    /**
     * address of the merchant's credits balance query
     */
    @Value("${erweihuo.queryCreditsUrl}")
    private String queryCreditsUrl;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getQueryCreditsUrl() {
        return queryCreditsUrl;
    }

}
