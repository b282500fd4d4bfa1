package cn.com.talrevex.constant.nongzonghang;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Apps whose FuLu supplier orders are re-queried while processing, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class NongZongHangConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${nongzonghang.appIds}")
    private Set<Long> appIds;

    public Set<Long> getAppIds() {
        return appIds;
    }

}
