package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Apps that get no generic add-credits request when their own request cannot be built,
 * re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class NotRequestConfig {

    /**
     * comma list of app ids
     */
    @Value("${notRequest.appIds}")
    private Set<Long> appIds;

    /**
     * true when appId is one of the configured app ids
     */
    public boolean verifyAppId(Long appId) {
        return appId != null && appIds.contains(appId);
    }

}
