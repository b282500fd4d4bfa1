package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Baiguoyuan merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class BaiguoyuanConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${baiguoyuan.appIds}")
    private Set<Long> appIds;

    /**
     * comma list of the extra params that are signed into the request
     */
    @Value("${baiguoyuan.paramsKeys}")
    private Set<String> paramsKeys;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public Set<String> getParamsKeys() {
        return paramsKeys;
    }

}
