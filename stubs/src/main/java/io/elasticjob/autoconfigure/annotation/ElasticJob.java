// Stand-in for the elastic-job-lite Spring Boot starter's job annotation (io.elasticjob, not served by any
// registry under this name). Marks a SimpleJob class as a bean (meta-annotated with @Component) that
// ElasticJobAutoConfiguration runs on its cron. overwrite (replace the registry's stored job settings)
// has no registry to act on here.
package io.elasticjob.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface ElasticJob {

    /** The job's name. */
    String name();

    /** When the job runs: a cron expression (second minute hour day-of-month month day-of-week). */
    String cron();

    /** How many shards each run is split into; each shard is one execute call. */
    int shardingTotalCount() default 1;

    boolean overwrite() default false;
}
