package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Apps whose credits requests and responses are kept as reconciliation records, re-read on a
 * config refresh.
 */
@Configuration
@RefreshScope
public class ReconciliationConfig {

    /**
     * comma list of app ids
     */
    @Value("${reconciliation.appIds}")
    private Set<Long> appIdSet;

    public Set<Long> getAppIdSet() {
        return appIdSet;
    }

}
