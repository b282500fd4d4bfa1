package cn.com.talrevex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Sina Weibo credits transfer, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class SinaCreditsConfig {

    /**
     * key of the request signature
     */
    @Value("${sina.secretKey}")
    private String secertKey;

    @Value("${sina.source}")
    private String source;

    @Value("${sina.defaultType}")
    private String defaultType;

    /**
     * account the credits are transferred from
     */
    @Value("${sina.grantUid}")
    private String grantUid;

    /**
     * subject used when the request has no description
     */
    @Value("${sina.defaultSubject}")
    private String defaultSubject;

    public String getSecertKey() {
        return secertKey;
    }

    public String getSource() {
        return source;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public String getGrantUid() {
        return grantUid;
    }

    public String getDefaultSubject() {
        return defaultSubject;
    }

}
