package cn.com.talrevex.config;

import cn.com.duibaboot.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;
import cn.com.talrevex.wolf.redis.RedisClientTemplate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * The shared parts that the maker's boot libraries used to provide: the Redis client bean, the named
 * thread pools and the RocketMQ producer.
 */
@Configuration
public class InfrastructureConfiguration {

    /** Injected as RedisAtomicClient, AdvancedCacheClient and RedisTemplate<String, String>. */
    @Bean(name = "redisTemplate")
    public RedisClientTemplate redisTemplate(RedisConnectionFactory connectionFactory) {
        return new RedisClientTemplate(connectionFactory);
    }

    @Bean(name = "executorService", destroyMethod = "shutdown")
    public ThreadPoolExecutorWrapper executorService() {
        return new ThreadPoolExecutorWrapper("executorService", 20, 40, 10000);
    }

    @Bean(name = "ctsExecutorService", destroyMethod = "shutdown")
    public ExecutorService ctsExecutorService() {
        return new ThreadPoolExecutorWrapper("ctsExecutorService", 10, 20, 10000);
    }

    @Bean(name = "httpCallbackExecutorService", destroyMethod = "shutdown")
    public ExecutorService httpCallbackExecutorService() {
        return new ThreadPoolExecutorWrapper("httpCallbackExecutorService", 10, 20, 10000);
    }

    @Bean(name = "reconExecutorService", destroyMethod = "shutdown")
    public ExecutorService reconExecutorService() {
        return new ThreadPoolExecutorWrapper("reconExecutorService", 5, 10, 10000);
    }

    @Bean(name = "scheduler", destroyMethod = "shutdown")
    public ScheduledExecutorService scheduler() {
        return Executors.newScheduledThreadPool(2, new CustomizableThreadFactory("scheduler-"));
    }

    @Bean(name = "rocketMqProducer", initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQProducer rocketMqProducer(@Value("${rocketmq.producer.group}") String group,
                                              @Value("${rocketmq.name-server}") String nameServer) {
        DefaultMQProducer producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(nameServer);
        producer.setVipChannelEnabled(false);
        return producer;
    }
}
