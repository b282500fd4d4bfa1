// Stand-in for elastic-job-lite's SimpleJob (io.elasticjob, not served by any registry under this name):
// a job that runs once per shard on each trigger.
package io.elasticjob.lite.api.simple;

import io.elasticjob.lite.api.ShardingContext;

public interface SimpleJob {

    void execute(ShardingContext shardingContext);
}
