/*
 * Connects to ZooKeeper as the job registry, then at startup schedules each
 * AbstractSimpleElasticJob Spring bean with elastic-job. Quartz is made to run that bean rather
 * than an instance the library builds itself. BeanJobScheduler puts the bean into BeanJobFactory's
 * static map under its job name and points Quartz at BeanJobFactory. When a trigger fires, the
 * factory gives the library-made job's facade to the bean and runs the bean. JobSchedules keeps
 * the names, so closing the context stops each schedule.
 */
package cn.com.talrevex.config;

import com.dangdang.ddframe.job.api.JobScheduler;
import com.dangdang.ddframe.job.api.config.JobConfiguration;
import com.dangdang.ddframe.job.api.config.JobConfigurationFactory;
import com.dangdang.ddframe.job.internal.job.AbstractElasticJob;
import com.dangdang.ddframe.job.internal.job.LiteJob;
import com.dangdang.ddframe.job.internal.schedule.JobRegistry;
import com.dangdang.ddframe.job.plugin.job.type.simple.AbstractSimpleElasticJob;
import com.dangdang.ddframe.reg.zookeeper.ZookeeperConfiguration;
import com.dangdang.ddframe.reg.zookeeper.ZookeeperRegistryCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.PropertySettingJobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The elastic-job 1.x jobs (the notify-queue scan, NotifyServiceImpl) on the ZooKeeper registry: every
 * AbstractSimpleElasticJob bean is scheduled under its bean name, one shard, on the cron of
 * elasticjob.cron.&lt;bean name&gt;.
 */
@Configuration
public class ElasticJobConfiguration {

    @Bean(initMethod = "init", destroyMethod = "close")
    public ZookeeperRegistryCenter elasticJobRegistryCenter(@Value("${elasticjob.zookeeper.serverLists}") String serverLists,
                                                            @Value("${elasticjob.zookeeper.namespace}") String namespace) {
        // The three numbers are the client's retry settings: base and maximum back-off sleep in
        // milliseconds, then the retry count.
        return new ZookeeperRegistryCenter(new ZookeeperConfiguration(serverLists, namespace, 1000, 3000, 3));
    }

    @Bean(destroyMethod = "shutdown")
    public JobSchedules elasticJobSchedules(ZookeeperRegistryCenter elasticJobRegistryCenter, ListableBeanFactory beans, Environment env) {
        JobSchedules schedules = new JobSchedules();
        for (Map.Entry<String, AbstractSimpleElasticJob> job : beans.getBeansOfType(AbstractSimpleElasticJob.class).entrySet()) {
            // The job name is the bean name and the job has one shard. overwrite(true) makes this
            // local configuration replace the one stored in the registry. A bean without an
            // elasticjob.cron.<bean name> property stops startup.
            JobConfiguration config = JobConfigurationFactory.createSimpleJobConfigurationBuilder(job.getKey(),
                    job.getValue().getClass(), 1, env.getRequiredProperty("elasticjob.cron." + job.getKey())).overwrite(true).build();
            // init sets up the Quartz scheduler, which calls the prepareEnvironments override
            // below, and then starts this job's schedule.
            new BeanJobScheduler(elasticJobRegistryCenter, config, job.getValue()).init();
            schedules.jobNames.add(config.getJobName());
        }
        return schedules;
    }

    /** The names of the scheduled jobs, whose schedules stop with the context. */
    public static class JobSchedules {

        private final List<String> jobNames = new ArrayList<>();

        public void shutdown() {
            for (String jobName : jobNames) {
                JobRegistry.getInstance().getJobScheduleController(jobName).shutdown();
            }
        }
    }

    /**
     * The library makes its own instance of the job class, which only carries the job's facade; this
     * scheduler has the Spring bean run instead, with that facade.
     */
    static class BeanJobScheduler extends JobScheduler {

        private final String jobName;

        private final AbstractElasticJob bean;

        BeanJobScheduler(ZookeeperRegistryCenter registryCenter, JobConfiguration config, AbstractElasticJob bean) {
            super(registryCenter, config);
            this.jobName = config.getJobName();
            this.bean = bean;
        }

        @Override
        protected void prepareEnvironments(Properties props) {
            // Quartz instantiates BeanJobFactory from its class name, outside Spring, so the bean
            // has to be passed through this static map keyed by job name.
            BeanJobFactory.BEANS.put(jobName, bean);
            props.setProperty(StdSchedulerFactory.PROP_SCHED_JOB_FACTORY_CLASS, BeanJobFactory.class.getName());
        }
    }

    public static class BeanJobFactory extends PropertySettingJobFactory {

        static final Map<String, AbstractElasticJob> BEANS = new ConcurrentHashMap<>();

        @Override
        public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
            // super creates the LiteJob and fills it from the job data, which holds the library's
            // own job instance under elasticJob.
            LiteJob job = (LiteJob) super.newJob(bundle, scheduler);
            AbstractElasticJob made = (AbstractElasticJob) bundle.getJobDetail().getJobDataMap().get("elasticJob");
            // The job detail's key name must equal the job name registered by BeanJobScheduler;
            // otherwise no bean is found here.
            AbstractElasticJob bean = BEANS.get(bundle.getJobDetail().getKey().getName());
            // On every fire the bean takes the facade from the library-made instance and then
            // replaces it inside the LiteJob, so the Spring bean and its injected dependencies do
            // the work.
            bean.setJobFacade(made.getJobFacade());
            job.setElasticJob(bean);
            return job;
        }
    }
}
