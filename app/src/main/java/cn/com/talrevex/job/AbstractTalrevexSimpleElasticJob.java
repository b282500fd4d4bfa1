/*
 * Base for elastic-job simple jobs that runs the subclass's work only when the timer switch is on.
 */
package cn.com.talrevex.job;

import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;

import org.springframework.beans.factory.annotation.Value;

/**
 * 基于elastic-job-lite的定时任务基类，带有开关，开关关闭时不执行任务
 *
 */
public abstract class AbstractTalrevexSimpleElasticJob implements SimpleJob {
    /**
     * Injected once from notifycenter.timer.enable; when it is false, every scheduled trigger
     * returns without calling doProcess.
     */
    @Value("${notifycenter.timer.enable}")
    private boolean timerEnable;

    @Override
    public void execute(ShardingContext shardingContext) {
        if (!timerEnable) {
            return;
        }
        doProcess(shardingContext);
    }

    protected abstract void doProcess(ShardingContext shardingContext);
}
