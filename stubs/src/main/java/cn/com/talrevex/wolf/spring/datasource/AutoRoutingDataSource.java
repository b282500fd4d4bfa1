// Stand-in for the maker's master/slave routing DataSource (wolf spring datasource, not served by any
// registry), handing on to Spring's AbstractRoutingDataSource. The DAO layer calls
// determineCurrentLookupKeyByItSelf(forceMaster) before each statement: writes go to the master,
// reads to the slave. Both may be the same DataSource.
package cn.com.talrevex.wolf.spring.datasource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class AutoRoutingDataSource extends AbstractRoutingDataSource {

    private static final String MASTER = "master";
    private static final String SLAVE = "slave";

    private final ThreadLocal<String> currentKey = ThreadLocal.withInitial(() -> MASTER);

    public AutoRoutingDataSource(DataSource master, DataSource slave) {
        Map<Object, Object> targets = new HashMap<>();
        targets.put(MASTER, master);
        targets.put(SLAVE, slave);
        setTargetDataSources(targets);
        setDefaultTargetDataSource(master);
        afterPropertiesSet();
    }

    /** Routes this thread's next connections to the master when forceMaster, else to the slave. */
    public void determineCurrentLookupKeyByItSelf(boolean forceMaster) {
        currentKey.set(forceMaster ? MASTER : SLAVE);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return currentKey.get();
    }
}
