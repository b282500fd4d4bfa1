/*
 * Holds the Haoxiangni merchant settings, injected from haoxiangni.* properties, and an Api enum
 * of the merchant's call paths. A full call address comes from passing this bean to
 * Api.getApiAbsolutePath, which joins the current domain with the constant's path. The enum stores
 * only paths, so a refreshed domain takes effect on the next call. The remaining fields are
 * credentials and account identifiers read through getters.
 */
package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Haoxiangni merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class HaoXiangNiConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${haoxiangni.appIds}")
    private Set<Long> appIds;

    /**
     * base address the paths of {@link Api} are appended to
     */
    @Value("${haoxiangni.domain}")
    private String domain;

    @Value("${haoxiangni.appKey}")
    private String appKey;

    @Value("${haoxiangni.appSecret}")
    private String appSecret;

    @Value("${haoxiangni.groupId}")
    private String groupId;

    @Value("${haoxiangni.integralAccount}")
    private String integralAccount;

    @Value("${haoxiangni.shopId}")
    private String shopId;

    /**
     * The merchant's calls, each a path under the configured domain.
     */
    public enum Api {
        POINT_REDUCE("/point/reduce"),
        POINT_ADD("/point/add"),
        STORE_COUPON_SEND("/coupon/send"),
        CONSUMER_POINT_INFO_GET("/point/info"),
        CUSTOMER_INFO_4_THIRD_PARTY_GET("/customer/info"),
        ACCESS_TOKEN_REGISTER("/token/register");

        private final String path;

        Api(String path) {
            this.path = path;
        }

        /**
         * The address is built by plain concatenation with no separator handling: domain
         * "api-host" gives "api-host/point/add" for POINT_ADD, and a domain ending in "/" would
         * give a double slash.
         */
        public String getApiAbsolutePath(HaoXiangNiConfig config) {
            return config.getDomain() + path;
        }
    }

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getDomain() {
        return domain;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getIntegralAccount() {
        return integralAccount;
    }

    public String getShopId() {
        return shopId;
    }

}
