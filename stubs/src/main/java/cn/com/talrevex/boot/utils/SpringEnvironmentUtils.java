// Stand-in for the maker's environment utility (boot utils, not served by any registry). Tells the
// deployment environment from the active Spring profiles: dev, test, pre or prod. The environment is
// captured by an EnvironmentPostProcessor (registered in META-INF/spring.factories) before any bean is made.
package cn.com.talrevex.boot.utils;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

public final class SpringEnvironmentUtils {

    private static volatile Environment environment;

    private SpringEnvironmentUtils() {
    }

    public static boolean isDevEnv() {
        return isActive("dev");
    }

    public static boolean isTestEnv() {
        return isActive("test");
    }

    public static boolean isPreEnv() {
        return isActive("pre");
    }

    public static boolean isProdEnv() {
        return isActive("prod");
    }

    private static boolean isActive(String profile) {
        Environment env = environment;
        return env != null && Arrays.asList(env.getActiveProfiles()).contains(profile);
    }

    /** Keeps the application's environment for the static checks above. */
    public static class EnvironmentCapture implements EnvironmentPostProcessor {
        @Override
        public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
            environment = env;
        }
    }
}
