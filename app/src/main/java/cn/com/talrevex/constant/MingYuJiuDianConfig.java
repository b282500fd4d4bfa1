package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Mingyu hotel merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class MingYuJiuDianConfig {

    /**
     * address of the hotel's member info query by login token
     */
    @Value("${mingyu.jiudian.userInfoUrl}")
    private String userInfoUrl;

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

}
