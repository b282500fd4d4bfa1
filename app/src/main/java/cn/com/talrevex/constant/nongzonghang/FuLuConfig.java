package cn.com.talrevex.constant.nongzonghang;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the FuLu supplier open API, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class FuLuConfig {

    /**
     * address every call is posted to; the call is named by the method field
     */
    @Value("${fulu.url}")
    private String url;

    @Value("${fulu.appKey}")
    private String appKey;

    /**
     * key of the request signature
     */
    @Value("${fulu.sysSecret}")
    private String sysSecret;

    /**
     * The supplier's calls, each named by its method.
     */
    public enum Api {
        ORDER_INFO_GET("fulu.order.info.get");

        private final String methodName;

        Api(String methodName) {
            this.methodName = methodName;
        }

        public String getMethodName() {
            return methodName;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSysSecret() {
        return sysSecret;
    }

}
