// Stand-in for the maker's boot event (boot event, not served by any registry): published once the
// application's main context has refreshed (by MainContextRefreshedEventPublisher), not for a child or
// bootstrap context.
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class MainContextRefreshedEvent extends ApplicationContextEvent {

    private static final long serialVersionUID = 1L;

    public MainContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }
}
