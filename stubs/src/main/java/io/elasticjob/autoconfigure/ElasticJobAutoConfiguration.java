// Stand-in for the elastic-job-lite Spring Boot starter (io.elasticjob, not served by any registry under
// this name), registered as an auto-configuration. Once all singletons exist it schedules every
// @ElasticJob bean on its cron with Spring's scheduler (CronTrigger); each trigger calls execute once per
// shard, 0 to shardingTotalCount - 1, in this one process. No registry center is used.
package io.elasticjob.autoconfigure;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

@AutoConfiguration
public class ElasticJobAutoConfiguration implements SmartInitializingSingleton, DisposableBean, ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticJobAutoConfiguration.class);

    private ApplicationContext applicationContext;

    private ThreadPoolTaskScheduler scheduler;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        Map<String, Object> jobs = applicationContext.getBeansWithAnnotation(ElasticJob.class);
        if (jobs.isEmpty()) {
            return;
        }
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(jobs.size());
        scheduler.setThreadNamePrefix("elastic-job-");
        scheduler.initialize();
        for (Map.Entry<String, Object> entry : jobs.entrySet()) {
            ElasticJob config = applicationContext.findAnnotationOnBean(entry.getKey(), ElasticJob.class);
            if (!(entry.getValue() instanceof SimpleJob)) {
                throw new IllegalStateException("@ElasticJob bean " + entry.getKey() + " is not a SimpleJob");
            }
            SimpleJob job = (SimpleJob) entry.getValue();
            scheduler.schedule(() -> run(job, config), new CronTrigger(config.cron()));
            LOGGER.info("elastic job {} scheduled, cron {}", config.name(), config.cron());
        }
    }

    private static void run(SimpleJob job, ElasticJob config) {
        // Shards run one after another on the scheduler thread, whereas elastic-job-lite runs one
        // process's several shards in parallel. A shard that throws is only logged, and the later
        // shards still run.
        for (int item = 0; item < config.shardingTotalCount(); item++) {
            try {
                job.execute(new ShardingContext(config.name(), config.shardingTotalCount(), item));
            } catch (RuntimeException e) {
                LOGGER.error("elastic job {} shard {} failed", config.name(), item, e);
            }
        }
    }

    @Override
    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
