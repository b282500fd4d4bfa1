package cn.com.talrevex.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the JD shop points merchant, re-read on a config refresh. The apps are the keys of
 * the config map.
 */
@Configuration
@RefreshScope
public class JingDongConfig {

    /**
     * base address the paths of {@link Api} are appended to
     */
    @Value("${jingdong.domain}")
    private String domain;

    /**
     * JSON object: app id -> {"shopId", "venderId"}
     */
    @Value("${jingdong.config}")
    private String config;

    private Map<Long, JingDongConfigBean> configMap;

    @PostConstruct
    public void init() {
        configMap = JSON.parseObject(config, new TypeReference<Map<Long, JingDongConfigBean>>() {
        });
    }

    /**
     * The merchant's calls, each a path under the configured domain.
     */
    public enum Api {
        CONSUMER_POINTS("/points/consume"),
        GET_CUSTOMER_POINTS("/points/get");

        private final String path;

        Api(String path) {
            this.path = path;
        }

        public String getApiAbsolutePath(JingDongConfig config) {
            return config.getDomain() + path;
        }
    }

    public String getDomain() {
        return domain;
    }

    public Map<Long, JingDongConfigBean> getConfigMap() {
        return configMap;
    }

    public static class JingDongConfigBean {

        private Long shopId;

        private Long venderId;

        public Long getShopId() {
            return shopId;
        }

        public void setShopId(Long shopId) {
            this.shopId = shopId;
        }

        public Long getVenderId() {
            return venderId;
        }

        public void setVenderId(Long venderId) {
            this.venderId = venderId;
        }
    }

}
