package cn.com.talrevex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Hello virtual goods (HLHF-) redirect, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class HelloConfig {

    /**
     * host that HLHF- virtual goods requests are sent to; the original query string is appended
     */
    @Value("${hello.hlhfUrl}")
    private String hlhfUrl;

    public String getHlhfUrl() {
        return hlhfUrl;
    }

}
