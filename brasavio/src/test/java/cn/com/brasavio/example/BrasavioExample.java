/*
 * Prints the versions read before start-up and starts the context. It then reports the required
 * minimums from BizVersionCheckProperties and drives GreetingFactory, fetched through SpringUtil's
 * static lookup. The two GreetingHandler components are picked up by @SpringBootApplication
 * scanning. GreetingFactory files each one under the key its getKey returns, here language().
 * SpringUtil is only used after SpringApplication.run has returned.
 */
package cn.com.brasavio.example;

import cn.com.brasavio.component.versioncheck.BizToolVersion;
import cn.com.brasavio.component.versioncheck.BizVersionCheckProperties;
import cn.com.brasavio.tools.strategy.AbstractStrategyFactory;
import cn.com.duibaboot.ext.autoconfigure.TalrevexBootVersion;
import cn.com.talrevex.biz.tool.talrevex.util.SpringUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * A small Spring program using the brasavio component: its start-up version check, the SpringUtil it
 * registers, and a strategy factory that finds its handler beans by key.
 */
@SpringBootApplication
public class BrasavioExample {

    public static void main(String[] args) {
        System.out.println("jar versions found: brasavio (biz-tool) " + BizToolVersion.getVersion()
                + ", boot-ext " + TalrevexBootVersion.getVersion());
        ConfigurableApplicationContext context = SpringApplication.run(BrasavioExample.class, args);
        // Reaching this line means start-up, including the version check it runs outside prod, did
        // not throw.
        BizVersionCheckProperties required = context.getBean(BizVersionCheckProperties.class);
        System.out.println("version check passed: biz-tool >= " + required.getBiztool() + ", boot-ext >= " + required.getDuibaext());

        GreetingFactory factory = SpringUtil.getBean(GreetingFactory.class);
        System.out.println("SpringUtil gave the factory; its handler keys: " + factory.getKeySet());
        System.out.println("handler 'zh': " + factory.getHandler("zh").greet("Li"));
        System.out.println("handler 'en': " + factory.getHandler("en").greet("Li"));
        // No handler declares "fr", so getHandler gives null and "null" is printed; calling greet
        // on it would throw NullPointerException.
        System.out.println("handler 'fr': " + factory.getHandler("fr"));
        context.close();
    }

    /**
     * language() gives the key the factory stores a handler under; greet() does the handler's
     * work.
     */
    public interface GreetingHandler {

        String language();

        String greet(String name);
    }

    @Component
    public static class ChineseGreeting implements GreetingHandler {

        @Override
        public String language() {
            // This value is what getHandler("zh") is matched against.
            return "zh";
        }

        @Override
        public String greet(String name) {
            return "你好, " + name;
        }
    }

    @Component
    public static class EnglishGreeting implements GreetingHandler {

        @Override
        public String language() {
            return "en";
        }

        @Override
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    /**
     * The superclass gathers the GreetingHandler beans (the test sees both zh and en); this class
     * only says which key each one is filed under.
     */
    @Component
    public static class GreetingFactory extends AbstractStrategyFactory<String, GreetingHandler> {

        @Override
        protected String getKey(GreetingHandler handler) {
            return handler.language();
        }
    }
}
