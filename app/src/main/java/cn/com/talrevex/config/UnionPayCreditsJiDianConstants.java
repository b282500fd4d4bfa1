/*
 * Holds the per-app settings for the points service and routes those apps to
 * UnionPayCreditsJiDianApiStrategy. Spring binds the property unionpay.credits.jidian.config as a
 * raw JSON string. After binding, afterPropertiesSet parses that string into a map keyed by app id
 * and registers every key with ApiStrategyRouter. The lookup methods read that map, so they rely
 * on afterPropertiesSet having run.
 */
package cn.com.talrevex.config;

import cn.com.talrevex.biz.credits.strategy.ApiStrategyRouter;
import cn.com.talrevex.biz.credits.strategy.Impl.UnionPayCreditsJiDianApiStrategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(
        prefix = "unionpay.credits.jidian"
)
public class UnionPayCreditsJiDianConstants implements InitializingBean {

    @Autowired
    private UnionPayCreditsJiDianApiStrategy unionPayCreditsJiDianApiStrategy;

    /**
     * Null until afterPropertiesSet runs. After that it holds one entry per app id in the JSON.
     */
    private Map<Long, JidianConfig> jidianConfigMap;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Raw JSON text bound through the class's property prefix and setConfig, then parsed in
     * afterPropertiesSet.
     */
    private String config;

    /**
     * True only for app ids present as keys in the parsed JSON.
     */
    public Boolean isJiDian(Long appId) {
        return jidianConfigMap.containsKey(appId);
    }

    /**
     * Returns null both for a null app id and for an app id with no entry.
     */
    public JidianConfig getJiDianConfig(Long appId) {
        if (Objects.isNull(appId)) {
            return null;
        }
        return jidianConfigMap.get(appId);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // JSON object keys are converted to Long, and entries are filled through the JidianConfig
        // setters. For example, {"1001":{"sysId":"s1"}} yields key 1001L with sysId "s1".
        jidianConfigMap = JSON.parseObject(config, new TypeReference<Map<Long, JidianConfig>>() {
        });
        Set<Long> appIds = jidianConfigMap.keySet();
        // Every configured app id is registered against the single strategy bean injected above.
        ApiStrategyRouter.register(appIds, unionPayCreditsJiDianApiStrategy);
    }

    /**
     * Per-app settings. The strategy reads unionAppId, sysId, getSource for grants, costSource for
     * deductions, and symmetricKey.
     */
    public static class JidianConfig {
        private String talrevexAppId;        //平台appId
        private String sysId;
        private String unionAppId;        //银联appId
        private String smallUnionAppId;
        private String getSource;        //发放积分的渠道
        private String costSource;      //扣除积分的渠道
        private String appSecret;
        /**
         * Passed to DES3Tool.getEncryptedValue to encrypt the pointAt amount before a request is
         * sent.
         */
        private String symmetricKey;

        public String getSmallUnionAppId() {
            return smallUnionAppId;
        }

        public void setSmallUnionAppId(String smallUnionAppId) {
            this.smallUnionAppId = smallUnionAppId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public String getSymmetricKey() {
            return symmetricKey;
        }

        public void setSymmetricKey(String symmetricKey) {
            this.symmetricKey = symmetricKey;
        }

        public String getGetSource() {
            return getSource;
        }

        public void setGetSource(String getSource) {
            this.getSource = getSource;
        }

        public String getCostSource() {
            return costSource;
        }

        public void setCostSource(String costSource) {
            this.costSource = costSource;
        }

        public String getTalrevexAppId() {
            return talrevexAppId;
        }

        public void setTalrevexAppId(String talrevexAppId) {
            this.talrevexAppId = talrevexAppId;
        }

        public String getSysId() {
            return sysId;
        }

        public void setSysId(String sysId) {
            this.sysId = sysId;
        }

        public String getUnionAppId() {
            return unionAppId;
        }

        public void setUnionAppId(String unionAppId) {
            this.unionAppId = unionAppId;
        }

    }
}
