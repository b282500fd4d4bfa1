/*
 * Registers a new SpringUtil bean only when the container has no SpringUtil bean yet, so an
 * existing one is left in place.
 */
package cn.com.brasavio.component.utils;

import cn.com.talrevex.biz.tool.talrevex.util.SpringUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 容器中没有 SpringUtil 时注册一个
 */
@Configuration
@ConditionalOnMissingBean(SpringUtil.class)
public class SpringUtilConfiguration {

    @Bean
    public SpringUtil springUtil() {
        return new SpringUtil();
    }


}
