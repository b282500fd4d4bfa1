package cn.com.talrevex.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Per-app settings of the order status push, re-read on a config refresh. An app with no entry
 * gets no push.
 */
@Configuration
@RefreshScope
public class OrderStatusPushConfig {

    /**
     * JSON object: app id -> {"pushUrl": "..."}
     */
    @Value("${orderStatusPush.config}")
    private String config;

    private Map<Long, OrderStatusPushBean> configMap;

    @PostConstruct
    public void init() {
        configMap = JSON.parseObject(config, new TypeReference<Map<Long, OrderStatusPushBean>>() {
        });
    }

    public Map<Long, OrderStatusPushBean> getConfigMap() {
        return configMap;
    }

    public static class OrderStatusPushBean {

        /**
         * developer address the order status is posted to
         */
        private String pushUrl;

        public String getPushUrl() {
            return pushUrl;
        }

        public void setPushUrl(String pushUrl) {
            this.pushUrl = pushUrl;
        }
    }

}
