package cn.com.talrevex.constant;

import cn.com.talrevex.biz.Exception.ThirdpatyException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Wufangzhai merchant, re-read on a config refresh. The token account is the
 * top-level username and password, or an app's own account from the app config.
 */
@Configuration
@RefreshScope
public class WuFangZhaiConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${wufangzhai.appIds}")
    private Set<Long> appIds;

    /**
     * base address the paths of {@link Api} are appended to
     */
    @Value("${wufangzhai.domain}")
    private String domain;

    @Value("${wufangzhai.clientId}")
    private String clientId;

    @Value("${wufangzhai.clientSecret}")
    private String clientSecret;

    @Value("${wufangzhai.grantType}")
    private String grantType;

    @Value("${wufangzhai.scope}")
    private String scope;

    @Value("${wufangzhai.username}")
    private String username;

    @Value("${wufangzhai.password}")
    private String password;

    /**
     * JSON object: app id -> {"username", "password"}
     */
    @Value("${wufangzhai.appConfig}")
    private String appConfig;

    private Map<String, AppConfig> appConfigMap;

    @PostConstruct
    public void init() {
        appConfigMap = JSON.parseObject(appConfig, new TypeReference<Map<String, AppConfig>>() {
        });
    }

    /**
     * The app's own account; an app without one throws.
     */
    public AppConfig getConfigByAppIdIfNullThrowEx(String appId) {
        AppConfig config = appConfigMap == null ? null : appConfigMap.get(appId);
        if (config == null) {
            throw new ThirdpatyException("五芳斋，未找到appId的账号配置，appId=" + appId);
        }
        return config;
    }

    /**
     * The merchant's calls, each a path under the configured domain.
     */
    public enum Api {
        GET_TOKEN("/oauth/token"),
        TRADE_REDUCE_INTEGRAL("/trade/integral/reduce"),
        TRADE_AWARD_INTEGRAL("/trade/integral/award"),
        CARD_QUERY_INFO("/card/info"),
        COUPON_SEND_COUPON("/coupon/send");

        private final String path;

        Api(String path) {
            this.path = path;
        }

        public String getApiAbsolutePath(WuFangZhaiConfig config) {
            return config.getDomain() + path;
        }
    }

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getDomain() {
        return domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getScope() {
        return scope;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class AppConfig {

        private String username;

        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

}
