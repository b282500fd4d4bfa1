/*
 * Holds the Livat app ids, two call addresses and a per-app account map. init turns the config
 * JSON into a map from Long app id to LivatConfig after injection, and the getters return the set
 * and the map themselves.
 */
package cn.com.talrevex.constant.livat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Livat merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class LivatConstant {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${livat.appIds}")
    private Set<Long> appId;

    @Value("${livat.creditsAddUrl}")
    private String creditsAddUrl;

    @Value("${livat.vipInfoApiUrl}")
    private String vipInfoApiUrl;

    /**
     * JSON object: app id -> {@link LivatConfig}
     */
    @Value("${livat.config}")
    private String config;

    private Map<Long, LivatConfig> configParamsMap;

    @PostConstruct
    public void init() {
        // fastjson converts the JSON object's text keys to the declared Long type, so {"101":
        // {...}} gives key 101L. Lookups in this map must use a Long, not a String.
        configParamsMap = JSON.parseObject(config, new TypeReference<Map<Long, LivatConfig>>() {
        });
    }

    public Set<Long> getAppId() {
        return appId;
    }

    public String getCreditsAddUrl() {
        return creditsAddUrl;
    }

    public String getVipInfoApiUrl() {
        return vipInfoApiUrl;
    }

    public Map<Long, LivatConfig> getConfigParamsMap() {
        return configParamsMap;
    }

}
