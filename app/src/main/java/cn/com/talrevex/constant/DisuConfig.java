/*
 * Holds the Disu credits service settings, injected from disu.* properties. They are the domain
 * and three paths, the app key and secret, the WeChat account and store code, and four numeric
 * codes: a type and a change type for subtracting credits, and the same two for adding them. No
 * placeholder carries a default, so every key must be present in the configuration.
 */
package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Disu (Xinghe) credits service, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class DisuConfig {

    /**
     * base address the paths below are appended to
     */
    @Value("${disu.domain}")
    private String domain;

    @Value("${disu.integralChangeUrl}")
    private String integralChangeUrl;

    @Value("${disu.integralBalanceUrl}")
    private String integralBalanceUrl;

    @Value("${disu.tokenUrl}")
    private String tokenUrl;

    /**
     * Like every field here, a refresh replaces these credentials only in the rebuilt bean, so
     * callers should read them through the getters each time rather than keep a copy.
     */
    @Value("${disu.appKey}")
    private String appKey;

    @Value("${disu.appSecret}")
    private String appSecret;

    /**
     * enterprise WeChat account
     */
    @Value("${disu.entMicroSignal}")
    private String entMicroSignal;

    /**
     * store code
     */
    @Value("${disu.factoryCode}")
    private String factoryCode;

    /**
     * Spring converts the property text to Integer, so a value that is not a whole number fails
     * when the bean is built.
     */
    @Value("${disu.subCreditsType}")
    private Integer subCreditsType;

    @Value("${disu.subCreditsChangeType}")
    private Integer subCreditsChangeType;

    @Value("${disu.addCreditsType}")
    private Integer addCreditsType;

    @Value("${disu.addCreditsChangeType}")
    private Integer addCreditsChangeType;

    public String getDomain() {
        return domain;
    }

    public String getIntegralChangeUrl() {
        return integralChangeUrl;
    }

    public String getIntegralBalanceUrl() {
        return integralBalanceUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getEntMicroSignal() {
        return entMicroSignal;
    }

    public String getFactoryCode() {
        return factoryCode;
    }

    public Integer getSubCreditsType() {
        return subCreditsType;
    }

    public Integer getSubCreditsChangeType() {
        return subCreditsChangeType;
    }

    public Integer getAddCreditsType() {
        return addCreditsType;
    }

    public Integer getAddCreditsChangeType() {
        return addCreditsChangeType;
    }

}
