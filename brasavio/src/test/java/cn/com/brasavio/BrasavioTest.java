/*
 * Starts BrasavioExample twice, each run in its own context. With the prod profile, start-up must
 * succeed and GreetingFactory must resolve handlers by language key. With no profile, start-up
 * must fail with an IllegalArgumentException about the missing biz-tool version.
 */
package cn.com.brasavio;

import cn.com.brasavio.example.BrasavioExample;
import cn.com.brasavio.example.BrasavioExample.GreetingFactory;
import cn.com.talrevex.biz.tool.talrevex.util.SpringUtil;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BrasavioTest {

    @Test
    void prodStartSkipsTheVersionCheckAndHandlersAreFoundByKey() {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(BrasavioExample.class).profiles("prod").run()) {
            // Exactly one SpringUtil bean is expected, so the static SpringUtil.getBean on the
            // next line reads from this context.
            assertThat(context.getBeansOfType(SpringUtil.class)).hasSize(1);
            GreetingFactory factory = SpringUtil.getBean(GreetingFactory.class);
            assertThat(factory.getKeySet()).containsExactlyInAnyOrder("zh", "en");
            assertThat(factory.getHandler("en").greet("A")).isEqualTo("Hello, A");
            // A key that no handler declares yields null, not an exception.
            assertThat(factory.getHandler("fr")).isNull();
        }
    }

    @Test
    void startOutsideProdStopsWhenTheJarHasNoVersion() {
        // The classes run from a folder here, so their package carries no manifest version.
        assertThatThrownBy(() -> new SpringApplicationBuilder(BrasavioExample.class).run().close())
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("未检测到biz-tool版本号");
    }
}
