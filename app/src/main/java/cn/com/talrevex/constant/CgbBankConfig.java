package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the China Guangfa Bank merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class CgbBankConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${cgb.appIds}")
    private Set<Long> appIdSet;

    /**
     * address of the coupon push call
     */
    @Value("${cgb.httpUrl}")
    private String httpUrl;

    public Set<Long> getAppIdSet() {
        return appIdSet;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

}
