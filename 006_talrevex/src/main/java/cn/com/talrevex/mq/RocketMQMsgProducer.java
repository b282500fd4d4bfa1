/*
 * Publishes string messages to RocketMQ and reports the outcome through an optional callback.
 * sendMsg makes one synchronous attempt through doSendMsg. If that attempt built a Message but did
 * not succeed, retry resends it on the internal four-thread pool. Otherwise the result goes
 * straight to the callback on the injected executor. destroy shuts the internal pool when the bean
 * is disposed.
 */
package cn.com.talrevex.mq;

import cn.com.talrevex.boot.profiler.DBTimeProfiler;
import cn.com.talrevex.wolf.utils.GZIPUtils;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RocketMQMsgProducer implements DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(RocketMQMsgProducer.class);

    @Autowired
    private DefaultMQProducer rocketMqProducer;

    /**
     * retry increments the counter before it checks it, so the first three retry calls resend and
     * the fourth reports failure. The sleeps before the resends are 200, 400 and 600 ms.
     */
    private static final int MAX_RETRY_TIMES = 3;

    @Autowired
    private ExecutorService executorService;

    /**
     * The TTL wrapper carries TransmittableThreadLocal values from the thread that calls sendMsg
     * into the retry task.
     */
    private final ExecutorService mqExecutorService = TtlExecutors.getTtlExecutorService(Executors.newFixedThreadPool(4, new ThreadFactory() {
        // Gives the threads the names rocketmq-producer-0, rocketmq-producer-1 and so on.
        private int index = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r,"rocketmq-producer-"+(index++));
        }
    }));

    @DBTimeProfiler
    public void sendMsg(String topic, String tag, String key, String message,boolean useGzip, MqSentCallback callback) {
        MqResult ret = doSendMsg(topic,tag,key,message,useGzip,callback);
        // Retries run asynchronously, so this method returns before the final outcome is known.
        // A failure before the Message is built is not retried; the callback is told it failed.
        if(!ret.success && ret.msg!=null){
            mqExecutorService.execute(()->retry(ret));
        }else {
            if(callback==null){
                return;
            }
            // The callback runs on the injected executor. Its exceptions are logged and never
            // reach the caller.
            executorService.execute(()->{
                try {
                    if(ret.success){
                        callback.onSuccess();
                    }else{
                        callback.onFail();
                    }
                } catch (Exception e) {
                    LOG.error("",e);
                }
            });
        }
    }

    @DBTimeProfiler
    private MqResult doSendMsg(String topic, String tag, String key, String message,boolean useGzip, MqSentCallback callback) {
        Message msg = null;
        try {
            // A null message, or a gzip failure, throws before msg is assigned. msg then stays
            // null, so sendMsg does not retry and only tells the callback it failed.
            byte[] body = useGzip?GZIPUtils.gzip(message):message.getBytes("utf-8");
            msg = new Message(topic, tag, body);
            if (StringUtils.isNotEmpty(key)) {
                msg.setKeys(key);
            }

            SendResult ret = rocketMqProducer.send(msg);
            // Any status other than SEND_OK counts as a failure and is retried.
            boolean success = SendStatus.SEND_OK == ret.getSendStatus();
            MqResult mqResult = new MqResult();
            mqResult.success=success;
            mqResult.msg=msg;
            mqResult.callback=callback;
            return mqResult;
        } catch (Exception e) {
            LOG.error("Send mq failed, topic={}, tag={}, key={}, msg={}", topic, tag, key, message, e);
            MqResult mqResult = new MqResult();
            mqResult.success=false;
            mqResult.msg=msg;
            mqResult.callback=callback;
            return mqResult;
        }
    }

    @DBTimeProfiler
    void retry(MqResult mqResult){
        mqResult.retryTimes++;
        try {
            if(mqResult.retryTimes > MAX_RETRY_TIMES){
                if(mqResult.callback!=null){
                    mqResult.callback.onFail();
                }
                return;
            }
            // back off a little longer on each attempt
            TimeUnit.MILLISECONDS.sleep(200 * mqResult.retryTimes);
            SendResult sendResult = rocketMqProducer.send(mqResult.msg);
            if(SendStatus.SEND_OK == sendResult.getSendStatus()){
                if(mqResult.callback!=null){
                    mqResult.callback.onSuccess();
                }
            }else{
                retry(mqResult);
            }
        } catch (InterruptedException e) {
            // An interrupt stops retrying: the send counts as failed and the interrupt is kept.
            LOG.warn("",e);
            if(mqResult.callback!=null){
                mqResult.callback.onFail();
            }
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("",e);
            retry(mqResult);
        }
    }

    @Override
    public void destroy() {
        // Already queued retries still run, but no new ones are accepted. The injected
        // executorService is left to its owner.
        mqExecutorService.shutdown();
    }

    /**
     * Holds the built message, its callback and the retry count from the first attempt through
     * every retry. Only the one retry thread changes it.
     */
    private class MqResult{
        private boolean success;
        private Message msg;
        private int retryTimes = 0;
        private MqSentCallback callback;
    }

}
