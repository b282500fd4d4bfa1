package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the GangZhongLv (China Travel Service) merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class GangZhongLvConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${gangzhonglv.appIds}")
    private Set<Long> appIds;

    public Set<Long> getAppIds() {
        return appIds;
    }

}
