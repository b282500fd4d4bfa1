// Stand-in for the maker's managed thread pool (boot ext threadpool, not served by any registry): the
// ExecutorService behind the bean "executorService", a ThreadPoolExecutor with named threads and a
// bounded queue. Callers read getActiveCount() and getCorePoolSize() from it.
package cn.com.duibaboot.ext.autoconfigure.threadpool.wrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class ThreadPoolExecutorWrapper extends ThreadPoolExecutor {

    public ThreadPoolExecutorWrapper(String poolName, int corePoolSize, int maxPoolSize, int queueSize) {
        super(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize),
                new CustomizableThreadFactory(poolName + "-"));
    }
}
