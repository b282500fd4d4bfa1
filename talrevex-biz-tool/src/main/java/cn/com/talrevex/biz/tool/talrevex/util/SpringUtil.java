package cn.com.talrevex.biz.tool.talrevex.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring 容器工具: once registered as a bean, it gives code that is not a bean the beans of the context.
 */
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        setContext(context);
    }

    private static void setContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * The bean of the given type from the context this bean was registered in.
     */
    public static <T> T getBean(Class<T> type) {
        if (applicationContext == null) {
            throw new IllegalStateException("SpringUtil is not registered as a bean");
        }
        return applicationContext.getBean(type);
    }
}
