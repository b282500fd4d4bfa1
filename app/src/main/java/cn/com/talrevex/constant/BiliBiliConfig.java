package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the BiliBili direct-charge supplier, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class BiliBiliConfig {

    /**
     * merchant id
     */
    @Value("${bilibili.mid}")
    private String mid;

    @Value("${bilibili.submitOrderUrl}")
    private String submitOrderUrl;

    /**
     * key the order data is encrypted with
     */
    @Value("${bilibili.secretKey}")
    private String secretKey;

    /**
     * address the supplier reports the charge result to
     */
    @Value("${bilibili.notifyUrl}")
    private String notifyUrl;

    public String getMid() {
        return mid;
    }

    public String getSubmitOrderUrl() {
        return submitOrderUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

}
