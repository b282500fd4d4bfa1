/*
 * Test helper that starts a RocketMQ push consumer, collects every JSON message on the chosen
 * topics into a thread-safe queue tagged with its topic and tags, and lets tests poll until a
 * matching message appears or a deadline fails the test. start must come before any await, and
 * stop shuts the consumer down. message builds a MessageExt with a random id for feeding listeners
 * directly, and uid gives values that differ between calls.
 */
package cn.com.talrevex;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * The callback messages the tests' jobs send, as a consumer of the tests' own group collects them (each JSON body
 * with its "_topic" and "_tags"), the messages handed to the program's listener, and polling with a deadline.
 */
public final class TestCallbacks {

    /**
     * The consumer's threads fill this queue and test threads read it; messages are never removed,
     * so earlier matches stay visible across awaits.
     */
    private final Queue<JSONObject> received = new ConcurrentLinkedQueue<>();
    private final DefaultMQPushConsumer consumer;

    private TestCallbacks(String group) {
        consumer = new DefaultMQPushConsumer(group);
    }

    /** Consumes the topics under group from a minute back; the broker makes a topic on its first message, so one goes first. */
    public static TestCallbacks start(DefaultMQProducer producer, String nameServer, String group, String... topics) throws Exception {
        TestCallbacks callbacks = new TestCallbacks(group);
        DefaultMQPushConsumer consumer = callbacks.consumer;
        consumer.setNamesrvAddr(nameServer);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
        // Starting one minute back lets messages sent shortly before the subscription, including
        // the warm-up sends below, still arrive; the time is formatted in local time as
        // yyyyMMddHHmmss.
        consumer.setConsumeTimestamp(DateFormatUtils.format(System.currentTimeMillis() - 60000, "yyyyMMddHHmmss"));
        for (String topic : topics) {
            // The "{}" warm-up message parses to an empty object, so it is collected too, carrying
            // only _topic and _tags.
            producer.send(new Message(topic, "{}".getBytes(StandardCharsets.UTF_8)));
            consumer.subscribe(topic, "*");
        }
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                // A null parse result, e.g. from an empty body, is skipped; non-object JSON makes
                // parseObject throw out of the listener.
                JSONObject body = JSON.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8));
                if (body != null) {
                    body.put("_topic", msg.getTopic());
                    body.put("_tags", msg.getTags());
                    callbacks.received.add(body);
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        // Subscriptions and the listener are registered before start, so the returned helper is
        // already consuming.
        consumer.start();
        return callbacks;
    }

    public void stop() {
        consumer.shutdown();
    }

    public Queue<JSONObject> received() {
        return received;
    }

    public JSONObject awaitMessage(Predicate<JSONObject> match) throws Exception {
        return awaitMessage(20000, match);
    }

    /** The first message whose key holds value. */
    public JSONObject awaitMessage(String key, String value) throws Exception {
        // Compares string forms, so a numeric field 5 matches "5" because getString converts it.
        return awaitMessage(m -> value.equals(m.getString(key)));
    }

    public JSONObject awaitMessage(long millis, Predicate<JSONObject> match) throws Exception {
        // Waits until some message matches, then searches again for the first one in arrival
        // order; matches stay in the queue, so repeated calls can return the same message.
        await(millis, () -> received.stream().anyMatch(match));
        return received.stream().filter(match).findFirst().orElseThrow();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(20000, condition);
    }

    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is tried before the deadline is checked, so a condition already true
        // returns at once even with millis 0; tries are 100 ms apart, and exceptions from the
        // condition propagate.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an assertion error, which ends the loop.
                fail("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    /** A message as the client hands it over from the broker. */
    public static MessageExt message(String topic, byte[] body) {
        MessageExt message = new MessageExt();
        message.setTopic(topic);
        message.setBody(body);
        // A random UUID without dashes gives a distinct 32-character uppercase hex id for each
        // message.
        message.setMsgId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        return message;
    }

    public static String uid() {
        // Built from System.nanoTime, e.g. u81234567890123, so calls made at different clock
        // readings get different values.
        return "u" + System.nanoTime();
    }
}
