/*
 * Exposes the black.host.config property as a raw string; @RefreshScope rebuilds the bean with the
 * current value after a context refresh.
 */
package cn.com.talrevex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
public class BlackHostConfig {

    @Value("${black.host.config}")
    private String blackHostConfig;

    public String getBlackHostConfig() {
        return blackHostConfig;
    }

}
