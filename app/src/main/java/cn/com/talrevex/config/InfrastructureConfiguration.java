/*
 * Declares shared infrastructure beans: a Redis client over Spring's connection factory, four
 * named worker pools, a two-thread scheduler, and a RocketMQ producer and push consumer. Every
 * pool and the scheduler are shut down with the context. Spring starts both RocketMQ clients only
 * after their bean methods return, so the consumer's subscriptions and listener are set before it
 * starts.
 */
package cn.com.talrevex.config;

import cn.com.duibaboot.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;
import cn.com.talrevex.mq.RocketMQTopicConstant;
import cn.com.talrevex.wolf.redis.RedisClientTemplate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * The shared parts that the maker's boot libraries used to provide: the Redis client bean, the named
 * thread pools, the RocketMQ producer and the push consumer of the program's message listener.
 */
@Configuration
public class InfrastructureConfiguration {

    /** Injected as RedisAtomicClient, AdvancedCacheClient and RedisTemplate<String, String>. */
    @Bean(name = "redisTemplate")
    public RedisClientTemplate redisTemplate(RedisConnectionFactory connectionFactory) {
        return new RedisClientTemplate(connectionFactory);
    }

    /**
     * Each pool passes its bean name to the wrapper as well. Spring calls shutdown on every pool
     * when the context closes, so no new tasks are accepted after that point.
     */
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
        // Two core threads named from the prefix, e.g. scheduler-1 and scheduler-2. With the JDK
        // defaults, shutdown on close cancels periodic tasks and accepts no new ones.
        return Executors.newScheduledThreadPool(2, new CustomizableThreadFactory("scheduler-"));
    }

    @Bean(name = "rocketMqProducer", initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQProducer rocketMqProducer(@Value("${rocketmq.producer.group}") String group,
                                              @Value("${rocketmq.name-server}") String nameServer) {
        // The group and name server come from rocketmq.* properties. Spring calls start only after
        // this method returns the configured producer.
        DefaultMQProducer producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(nameServer);
        // Disabling the VIP channel makes the client reach each broker on its regular listening
        // port instead of the separate VIP port.
        producer.setVipChannelEnabled(false);
        return producer;
    }

    /**
     * The push consumer of the program's listener: every topic that RocketMQTopicConstant names, every tag.
     */
    @Bean(name = "rocketMqConsumer", initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQPushConsumer rocketMqConsumer(@Value("${rocketmq.consumer.group}") String group,
                                                  @Value("${rocketmq.name-server}") String nameServer,
                                                  RocketMQTopicConstant topics,
                                                  @Qualifier("bootRocketMqMessageListener") MessageListenerConcurrently listener)
            throws MQClientException {
        // This one group consumes every listed topic through a single listener, so that listener
        // must handle the messages of all of them.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
        consumer.setNamesrvAddr(nameServer);
        consumer.setVipChannelEnabled(false);
        for (String topic : new String[] {topics.getCrecordRequest(), topics.getSubCredits(), topics.getNotifyDeveloper(),
            topics.getAddCredits(), topics.getVirtualExchange(), topics.getValidatePrizeTag(), topics.getSendEmail(),
            topics.getNotifyQueue(), topics.getDingMessage(), topics.getDelayMsg(),
            topics.getTalrevexDirectChargeVirtualTopic(), topics.getOrderStatusPush()}) {
            // The tag expression * matches every tag, so no message on a subscribed topic is
            // filtered out before it reaches the listener.
            consumer.subscribe(topic, "*");
        }
        // The listener must be registered before start, which Spring calls afterwards through
        // initMethod; the consumer refuses to start without one.
        consumer.registerMessageListener(listener);
        return consumer;
    }
}
