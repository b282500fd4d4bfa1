package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the UnionPay points (jidian) virtual goods, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class UnionJiDianConstant {

    @Value("${unionjidian.sendUrl}")
    private String jiDianSendUrl;

    /**
     * JSON array of UnionJiDianConfig, one per app and business type
     */
    @Value("${unionjidian.miniAppConfigs}")
    private String miniAppConfigs;

    public String getJiDianSendUrl() {
        return jiDianSendUrl;
    }

    public String getMiniAppConfigs() {
        return miniAppConfigs;
    }

}
