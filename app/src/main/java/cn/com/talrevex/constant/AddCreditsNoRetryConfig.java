package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Apps whose failed add-credits requests are not retried, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class AddCreditsNoRetryConfig {

    /**
     * comma list of app ids
     */
    @Value("${addCredits.noRetry.appIds}")
    private Set<Long> appIds;

    /**
     * true when appId is one of the configured app ids
     */
    public boolean ifNoRetryApp(Long appId) {
        return appId != null && appIds.contains(appId);
    }

}
