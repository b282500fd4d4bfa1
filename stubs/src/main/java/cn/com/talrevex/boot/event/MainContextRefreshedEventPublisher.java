// Stand-in for the part of the maker's boot framework that publishes MainContextRefreshedEvent
// (not served by any registry). An auto-configuration (META-INF/spring/...AutoConfiguration.imports):
// once the application that holds it has started (its context refreshed), it publishes the event in that
// context, outside the start-up lock so a listener may stop the program; other contexts
// are passed over.
package cn.com.talrevex.boot.event;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.boot.context.event.ApplicationStartedEvent;

@AutoConfiguration
public class MainContextRefreshedEventPublisher implements ApplicationListener<ApplicationStartedEvent>, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.publishEvent(new MainContextRefreshedEvent(applicationContext));
        }
    }
}
