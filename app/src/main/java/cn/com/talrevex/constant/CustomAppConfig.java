package cn.com.talrevex.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * App ids of the merchants that CustomService names and that keep no app ids of their own,
 * re-read on a config refresh. A merchant with no entry has no apps.
 */
@Configuration
@RefreshScope
public class CustomAppConfig {

    /**
     * JSON object: merchant name (CustomService's isXxx without "is", first letter lowercase) -> app ids
     */
    @Value("${custom.merchant.appIds}")
    private String config;

    private Map<String, Set<Long>> appIdsMap;

    @PostConstruct
    public void init() {
        appIdsMap = JSON.parseObject(config, new TypeReference<Map<String, Set<Long>>>() {
        });
    }

    /**
     * true when appId is one of the merchant's configured app ids
     */
    public boolean isApp(String merchant, Long appId) {
        Set<Long> appIds = appIdsMap == null ? null : appIdsMap.get(merchant);
        return appId != null && appIds != null && appIds.contains(appId);
    }

}
