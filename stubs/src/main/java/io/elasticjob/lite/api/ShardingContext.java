// Stand-in for elastic-job-lite's ShardingContext (io.elasticjob, not served by any registry under this
// name): which job, and which of its shards, one execute call runs.
package io.elasticjob.lite.api;

public final class ShardingContext {

    private final String jobName;
    private final int shardingTotalCount;
    private final int shardingItem;

    public ShardingContext(String jobName, int shardingTotalCount, int shardingItem) {
        this.jobName = jobName;
        this.shardingTotalCount = shardingTotalCount;
        this.shardingItem = shardingItem;
    }

    public String getJobName() {
        return jobName;
    }

    public int getShardingTotalCount() {
        return shardingTotalCount;
    }

    public int getShardingItem() {
        return shardingItem;
    }
}
