package cn.com.talrevex.constant;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Huazhu direct-charge supplier, re-read on a config refresh. Each contract
 * subject of an app has its own account.
 */
@Configuration
@RefreshScope
public class HuazhuConfig {

    /**
     * base address the supplier's paths are appended to
     */
    @Value("${huazhu.domain}")
    private String domain;

    @Value("${huazhu.activityId}")
    private String activityId;

    /**
     * JSON object: app subject -> {"appKey", "appSecret"}
     */
    @Value("${huazhu.appConfigBySubject}")
    private String appConfigBySubject;

    private Map<String, Object> appConfigBySubjectMap;

    @PostConstruct
    public void init() {
        // fastjson keeps each nested object as a JSONObject, which is what the caller reads
        appConfigBySubjectMap = JSON.parseObject(appConfigBySubject);
    }

    public String getDomain() {
        return domain;
    }

    public String getActivityId() {
        return activityId;
    }

    public Map<String, Object> getAppConfigBySubjectMap() {
        return appConfigBySubjectMap;
    }

}
