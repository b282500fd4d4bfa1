package cn.com.talrevex.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Hunan Unicom benefit merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class HnConstants {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${hn.appIds}")
    private Set<Long> appIds;

    /**
     * JSON object: virtual goods code -> {"smsContent", "benefitType", "benefitId"}
     */
    @Value("${hn.config}")
    private String config;

    @Value("${hn.regionId}")
    private String regionId;

    /**
     * key of the header token
     */
    @Value("${hn.signKey}")
    private String signKey;

    /**
     * key of the request HMAC signature
     */
    @Value("${hn.appKey}")
    private String appKey;

    /**
     * address the requests are posted to
     */
    @Value("${hn.hnaopAddress}")
    private String hnaopAddress;

    private Map<String, Map<String, String>> configMap;

    @PostConstruct
    public void init() {
        configMap = JSON.parseObject(config, new TypeReference<Map<String, Map<String, String>>>() {
        });
    }

    public Set<Long> getAppIds() {
        return appIds;
    }

    public Map<String, Map<String, String>> getConfigMap() {
        return configMap;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getSignKey() {
        return signKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getHnaopAddress() {
        return hnaopAddress;
    }

}
