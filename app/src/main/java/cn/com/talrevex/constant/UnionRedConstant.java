package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the UnionPay red packet virtual goods, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class UnionRedConstant {

    /**
     * JSON array of UnionRedConfig, one per app and business type
     */
    @Value("${unionred.miniAppConfigs}")
    private String miniAppConfigs;

    @Value("${unionred.sendUrl}")
    private String redSendUrl;

    public String getMiniAppConfigs() {
        return miniAppConfigs;
    }

    public String getRedSendUrl() {
        return redSendUrl;
    }

}
