/*
 * Sends RocketMQ messages, optionally gzip-compressed and with a delay level read from the JSON
 * payload, and retries failed sends in the background. sendMsg makes one attempt through
 * doSendMsg; if it fails after a Message was built, the MqResult goes to a bounded retry pool,
 * where retry sleeps with a doubling backoff and resends up to three times. The callback hears the
 * outcome on the shared executor after the first attempt, or on the retry thread after a retry.
 * destroy shuts down the retry pool when the bean is disposed.
 */
package cn.com.talrevex.mq;

import cn.com.talrevex.boot.profiler.DBTimeProfiler;
import cn.com.talrevex.thirdparty.enums.DelayMsgConfigNameEnum;
import cn.com.talrevex.wolf.utils.GZIPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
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

/**
 * RocketMQ消息发送，发送失败时异步重试
 *
 */
@Service
public class RocketMQMsgProducer implements DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(RocketMQMsgProducer.class);

    @Autowired
    private DefaultMQProducer rocketMqProducer;

    //如果发送失败，最大重试次数
    private static final int MAX_RETRY_TIMES = 3;

    @Autowired
    private ExecutorService executorService;

    /**
     * Retry pool of 4 core threads; JDK rules add threads up to 8 only once the 10000-slot queue
     * is full, extra threads idle for 10 seconds are ended, and when the queue is full with all 8
     * busy the execute call in sendMsg throws RejectedExecutionException. The TTL wrapper passes
     * TransmittableThreadLocal values from the submitting thread into each task.
     */
    private final ExecutorService mqRetryExecutor = TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(
            4,
            8,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(10000),
            new ThreadFactory() {
                // Counter appended to the thread name, so threads are named
                // rocketmq-producer-retry0, rocketmq-producer-retry1 and so on.
                private int index = 0;

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "rocketmq-producer-retry" + (index++));
                }
            }));

    @DBTimeProfiler
    public void sendMsg(String topic, String tag, String key, String message, boolean useGzip, MqSentCallback callback) {
        MqResult ret = doSendMsg(topic, tag, key, message, useGzip, callback);
        // A retry is queued only when a Message object was built. A failure before that leaves msg
        // null: nothing is retried and the callback is told it failed.
        if (!ret.success && ret.msg != null) {
            mqRetryExecutor.execute(() -> retry(ret));
        } else {
            //异步回调
            if (callback == null) {
                return;
            }

            // The callback runs on the shared executor so sendMsg does not wait for it; its
            // exceptions are only logged.
            executorService.execute(() -> {
                try {
                    if (ret.success) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                } catch (Exception e) {
                    LOG.error("", e);
                }

            });

        }
    }

    @DBTimeProfiler
    private MqResult doSendMsg(String topic, String tag, String key, String message, boolean useGzip, MqSentCallback callback){
        Message msg = null;
        try {
            // The body is the gzip bytes or the UTF-8 bytes of the text; a null message throws
            // here before msg is set, so no retry is queued and the callback gets onFail.
            byte[] body = useGzip ? GZIPUtils.gzip(message) : message.getBytes("utf-8");
            msg = new Message(topic, tag, body);
            // The delay level is read from the original text, not from the body. If the text is
            // not a JSON object this line throws after msg is built, so the result counts as
            // failed but carries msg, and sendMsg queues a retry.
            JSONObject json = JSON.parseObject(message);
            if (json.containsKey(DelayMsgConfigNameEnum.DELAY_LEVEL.getName())) {
                Integer level = json.getInteger(DelayMsgConfigNameEnum.DELAY_LEVEL.getName());
                LOG.info("[万达酒店] topic = {}, 延时消息 = [{}]", topic, message);
                msg.setDelayTimeLevel(level);
                json.remove(DelayMsgConfigNameEnum.DELAY_LEVEL.getName());
            }
            if (StringUtils.isNotEmpty(key)) {
                msg.setKeys(key);
            }
            SendResult ret = rocketMqProducer.send(msg);
            // In RocketMQ these two statuses mean the master stored the message and only slave
            // flush or replication was not confirmed, so they count as delivered.
            boolean success = SendStatus.SEND_OK == ret.getSendStatus()
                    || SendStatus.FLUSH_SLAVE_TIMEOUT == ret.getSendStatus()
                    || SendStatus.SLAVE_NOT_AVAILABLE == ret.getSendStatus();
            if (!success) {
                LOG.warn("MQ发送失败, sendStatus={}, topic={}, tag={}, key={}, msg={}",
                        new Object[]{ret.getSendStatus(), topic, tag, key, message});
            }
            MqResult mqResult = new MqResult();
            mqResult.success = success;
            mqResult.msg = msg;
            mqResult.callback = callback;
            return mqResult;
        } catch (Exception e) {
            // The exception is the last array element, so SLF4J logs it as a stack trace and not
            // as a placeholder value.
            LOG.error("Send mq failed, topic={}, tag={}, key={}, msg={}",new Object[]{topic, tag, key, message, e});
            MqResult mqResult = new MqResult();
            mqResult.success = false;
            mqResult.msg = msg;
            mqResult.callback = callback;
            return mqResult;
        }

    }

    @DBTimeProfiler
    void retry(MqResult mqResult) {
        // Each call adds 1 before the check, so calls 1 to 3 resend and call 4 gives up: backoffs
        // are 2, 4 and 8 seconds, 14 seconds of sleep in all.
        mqResult.retryTimes++;
        try {
            if (mqResult.retryTimes > MAX_RETRY_TIMES) {
                LOG.error("MQ发送失败重试{}次，依旧失败，取消重试，topic={}, tag={}", MAX_RETRY_TIMES, mqResult.msg.getTopic(),
                        mqResult.msg.getTags());
                if (mqResult.callback != null) {
                    mqResult.callback.onFail();
                }
                return;
            }
            // Worked example: retryTimes 2 gives 1 << 2 = 4 seconds.
            TimeUnit.SECONDS.sleep(1 << (mqResult.retryTimes));
            //异步重试
            SendResult sendResult = rocketMqProducer.send(mqResult.msg);
            if (SendStatus.SEND_OK == sendResult.getSendStatus()
                    || SendStatus.FLUSH_SLAVE_TIMEOUT == sendResult.getSendStatus()
                    || SendStatus.SLAVE_NOT_AVAILABLE == sendResult.getSendStatus()) {
                if (mqResult.callback != null) {
                    mqResult.callback.onSuccess();
                }
            } else {
                // A rejected status retries on the same thread by recursion, so the counter and
                // backoff carry on across attempts.
                retry(mqResult);
            }
        } catch (InterruptedException e) {
            // An interrupt stops retrying: the send counts as failed and the interrupt is kept.
            LOG.warn("", e);
            if (mqResult.callback != null) {
                mqResult.callback.onFail();
            }
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("", e);
            // A send exception, such as a broker or network error, counts as a failed attempt and
            // retries in the same way.
            retry(mqResult);
        }

    }

    @Override
    public void destroy() {
        // shutdown lets queued retries finish but accepts no new ones, so a sendMsg failure after
        // disposal is rejected.
        mqRetryExecutor.shutdown();
    }

    /**
     * Carries one send's outcome, built message, callback and attempt count from doSendMsg into
     * the retry chain.
     */
    private class MqResult {
        private boolean success;
        private Message msg;
        private int retryTimes = 0;
        private MqSentCallback callback;
    }
}
