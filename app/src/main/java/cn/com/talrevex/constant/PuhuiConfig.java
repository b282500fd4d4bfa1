package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Puhui merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class PuhuiConfig {

    /**
     * AES key of the request and response bodies (32 hex digits)
     */
    @Value("${puhui.aesSecret}")
    private String aesSecret;

    @Value("${puhui.channelId}")
    private String channelId;

    /**
     * key of the header signature
     */
    @Value("${puhui.md5Secret}")
    private String md5Secret;

    public String getAesSecret() {
        return aesSecret;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getMd5Secret() {
        return md5Secret;
    }

}
