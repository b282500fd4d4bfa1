/*
 * Feeds messages to the program's concurrent RocketMQ listener, mostly by calling consumeMessage
 * directly with MessageExt objects built here and once through the broker, then finds the effect
 * where it lands: a request in TestPartner's log, rows in developer_app's http_message table, mail
 * listed at the partner's /mail, or a callback message. Before any test, apps 201, 202 and 2003
 * are written into the app table with notify URLs at the partner. Results are awaited by polling,
 * because handling may finish after the listener returns. The retry tests run HttpMessageRetryJob
 * by hand after moving next_time to NOW(), so rows come due without waiting.
 */
package cn.com.talrevex.mq;

import static cn.com.talrevex.TestCallbacks.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.config.BlackHostConfig;
import cn.com.talrevex.job.HttpMessageRetryJob;
import cn.com.talrevex.stub.partner.PartnerServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The messages jobs: each message goes through the program's listener (once through the broker) and its result is
 * looked for where it lands: the stand-in partner's record of the request, the retry rows.
 */
@SpringBootTest
class RocketMqMessageListenerTest {

    /** Apps of these tests; the stand-in developer knows APP_KEY's secret, app 202 signs with a stale one. */
    private static final long APP = 201L;
    private static final long STALE_APP = 202L;
    /**
     * Given APP's key and secret; the order-status test expects its pushes at /orderstatus/push,
     * while APP has no push address.
     */
    private static final long ORDER_STATUS_APP = 2003L;
    private static final String APP_KEY = "test-messages-appkey";

    private static final JdbcTemplate DB = new JdbcTemplate(
            new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/developer_app", "root", ""));

    /**
     * The listener bean itself, so tests can hand it batches directly and read the status it
     * returns.
     */
    @Autowired
    @Qualifier("bootRocketMqMessageListener")
    private MessageListenerConcurrently listener;
    @Autowired
    private RocketMQTopicConstant topics;
    @Autowired
    private DefaultMQProducer rocketMqProducer;
    @Autowired
    private DefaultMQPushConsumer rocketMqConsumer;
    @Autowired
    private HttpMessageRetryJob retryJob;

    @BeforeAll
    static void apps() {
        TestPartner.ensureStarted();
        app(APP, "test-messages-secret");
        app(STALE_APP, "stale-secret");
        app(ORDER_STATUS_APP, "test-messages-secret");
    }

    @Test
    void crecordMessageThroughTheBrokerReachesTheDeveloperSignedAndItsRowGoes() throws Exception {
        // Every topic the program reads; the consumer must be subscribed to each of them.
        String[] all = {topics.getCrecordRequest(), topics.getSubCredits(), topics.getNotifyDeveloper(),
            topics.getAddCredits(), topics.getVirtualExchange(), topics.getValidatePrizeTag(), topics.getSendEmail(),
            topics.getNotifyQueue(), topics.getDingMessage(), topics.getDelayMsg(),
            topics.getTalrevexDirectChargeVirtualTopic(), topics.getOrderStatusPush()};
        assertTrue(rocketMqConsumer.getDefaultMQPushConsumerImpl().getSubscriptionInner().keySet()
                .containsAll(Arrays.asList(all)));

        String recordId = UUID.randomUUID().toString();
        // Sent through the broker, so this test also covers subscription and delivery, not only
        // the listener.
        rocketMqProducer.send(new Message(topics.getCrecordRequest(),
                crecord(APP, recordId).getBytes(StandardCharsets.UTF_8)));

        PartnerServer.Request request = awaitRequest("/messages/record/notify", r -> recordId.equals(r.params.get("recordId")));
        assertEquals(APP_KEY, request.params.get("appKey"));
        // The secret is used for signing but must never appear among the sent parameters.
        assertNull(request.params.get("appSecret"));
        // After a delivery that succeeded, no retry row for the record may remain.
        await(10000, () -> rows(APP, recordId).isEmpty());
    }

    @Test
    void aFailedCrecordCallIsSentAgainByTheRulesAndItsRowGoesAfterTheLastTry() throws Exception {
        String recordId = UUID.randomUUID().toString();
        // Consumption succeeds even though the developer rejects the stale signature: the failure
        // is kept as a retry row, not redelivered by the broker.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS,
                consume(topics.getCrecordRequest(), null, crecord(STALE_APP, recordId)));

        awaitRequest("/messages/record/notify", r -> recordId.equals(r.params.get("recordId")));
        await(10000, () -> rows(STALE_APP, recordId).size() == 1);
        long wait = (long) rows(STALE_APP, recordId).get(0).get("wait");
        // wait is the seconds from NOW() to next_time; a row set 60 s ahead and read 3 s later
        // gives 57, so the range allows for the time spent awaiting.
        assertTrue(wait > 50 && wait <= 60, "next try in the first rule's 60 s, was " + wait);

        // the last of the five re-sends is due: the job counts and sends it, it fails again, and the row goes
        DB.update("UPDATE http_message SET number = 4, next_time = NOW() WHERE app_id = ? AND biz_params LIKE ?",
                STALE_APP, "%" + recordId + "%");
        // One pass of the job with a null argument; the row is expected to be sent once more and
        // then removed.
        retryJob.execute(null);
        // At least two requests: the first delivery and this re-send.
        await(10000, () -> TestPartner.requests().stream().filter(r -> recordId.equals(r.params.get("recordId"))).count() >= 2);
        await(10000, () -> rows(STALE_APP, recordId).isEmpty());
    }

    @Test
    void orderStatusIsPostedSignedToTheAppsPushAddress() throws Exception {
        String orderNum = UUID.randomUUID().toString();
        JSONObject params = new JSONObject();
        params.put("orderNum", orderNum);
        params.put("status", "success");
        // The bizType orderStatusPush routes the message to the push to the app's address.
        consume(topics.getOrderStatusPush(), null, message(ORDER_STATUS_APP, "orderStatusPush", orderNum, params));

        PartnerServer.Request request = awaitRequest("/orderstatus/push",
                r -> orderNum.equals(JSON.parseObject(r.body).getString("orderNum")));
        assertEquals("POST", request.method);
        assertEquals(APP_KEY, JSON.parseObject(request.body).getString("appKey"));
        await(10000, () -> rows(ORDER_STATUS_APP, orderNum).isEmpty());
    }

    @Test
    void anOrderStatusRowThatCannotBeSentIsCountedByEachRunAndGoesWhenItsTriesRunOut() throws Exception {
        String orderNum = UUID.randomUUID().toString();
        JSONObject params = new JSONObject();
        params.put("orderNum", orderNum);
        // the app has no push address
        consume(topics.getOrderStatusPush(), null, message(APP, "orderStatusPush", orderNum, params));
        // Checked without waiting, so the row must exist by the time consume returns.
        assertEquals(1, rows(APP, orderNum).size());

        // Six passes, from 0 to 5, each first making the row due; the row must be gone after them,
        // so its tries run out within six counted runs.
        for (int run = 0; run <= 5; run++) {
            DB.update("UPDATE http_message SET next_time = NOW() WHERE app_id = ? AND biz_params LIKE ?", APP, "%" + orderNum + "%");
            retryJob.execute(null);
        }
        assertTrue(rows(APP, orderNum).isEmpty());
    }

    @Test
    void dingTextMessageReachesTheGroupRobot() throws Exception {
        String token = UUID.randomUUID().toString();
        JSONObject ding = new JSONObject();
        ding.put("dingToken", token);
        ding.put("content", "hello group");
        ding.put("toAtAll", true);
        // The tag picks the text-message handler; the dingToken goes out as the robot's
        // access_token.
        consume(topics.getDingMessage(), "thirdparty_ding_text_msg", ding.toJSONString());

        PartnerServer.Request request = awaitRequest("/robot/send", r -> token.equals(r.params.get("access_token")));
        JSONObject body = JSON.parseObject(request.body);
        assertEquals("hello group", body.getJSONObject("text").getString("content"));
        assertTrue(body.getJSONObject("at").getBooleanValue("isAtAll"));
    }

    @Test
    void validatePrizeTagMessageIsSentSignedToTheDeveloper() throws Exception {
        // Many tests notify with APP_KEY, so only requests stamped at or after this moment may
        // match.
        long since = System.currentTimeMillis();
        consume(topics.getValidatePrizeTag(), null, "{\"appId\":" + APP + "}");

        PartnerServer.Request request = awaitRequest("/messages/notify",
                r -> APP_KEY.equals(r.params.get("appKey")) && Long.parseLong(r.params.get("timestamp")) >= since);
        assertEquals("validatePrizeTag", request.params.get("type"));
        assertFalse(request.params.get("sign").isEmpty());
    }

    @Test
    void emailMessageIsMailedToEachReceiver() throws Exception {
        String title = "notify failed " + UUID.randomUUID();
        JSONObject email = new JSONObject();
        // Two comma-separated receivers: two mails with this subject are awaited, each keeping the
        // whole receiver string as its to.
        email.put("email", "dev@example.test, ops@example.test");
        email.put("title", title);
        email.put("content", "the developer's notify address did not answer");
        consume(topics.getSendEmail(), null, email.toJSONString());

        await(10000, () -> JSON.parseArray(get(TestPartner.URL + "/mail")).stream().map(JSONObject.class::cast)
                .filter(m -> title.equals(m.getString("subject"))).count() == 2);
        JSONObject mail = JSON.parseArray(get(TestPartner.URL + "/mail")).stream().map(JSONObject.class::cast)
                .filter(m -> title.equals(m.getString("subject"))).findFirst().get();
        assertEquals("dev@example.test, ops@example.test", mail.getString("to"));
        assertEquals("the developer's notify address did not answer", mail.getString("content"));
    }

    @Test
    void anUnknownTopicOrAFailingHandlerMakesTheWholeBatchComeAgain() {
        // A topic no handler reads still gives RECONSUME_LATER rather than being dropped.
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, consume("TOPIC_NOBODY_READS", null, "{}"));

        MessageExt handled = message(topics.getDingMessage(), "no_such_tag", "{}");
        // A body that is not JSON makes its handler fail; paired with a message under an unknown
        // tag, the whole batch must come again.
        MessageExt broken = message(topics.getCrecordRequest(), null, "not json");
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, listener.consumeMessage(List.of(handled, broken), null));
    }

    /**
     * A one-message batch with a null context, the way each direct test calls the listener.
     */
    private ConsumeConcurrentlyStatus consume(String topic, String tags, String body) {
        return listener.consumeMessage(List.of(message(topic, tags, body)), null);
    }

    /** A message as the client hands it over from the broker. */
    private static MessageExt message(String topic, String tags, String body) {
        MessageExt message = new MessageExt();
        message.setTopic(topic);
        if (tags != null) {
            message.setTags(tags);
        }
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        // 32 uppercase hex characters, in the shape of a broker's message id.
        message.setMsgId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        message.setQueueId(0);
        message.setBornTimestamp(System.currentTimeMillis());
        message.setStoreTimestamp(System.currentTimeMillis());
        return message;
    }

    private static String crecord(long appId, String recordId) {
        JSONObject params = new JSONObject();
        params.put("recordId", recordId);
        params.put("credits", "10");
        // bizId is the record id, so rows and awaitRequest can both find this message's effects.
        return message(appId, "crecord", recordId, params);
    }

    /**
     * The JSON envelope the messages handlers read: app, business type and id, and the parameters
     * to send.
     */
    private static String message(long appId, String bizType, String bizId, JSONObject params) {
        JSONObject dto = new JSONObject();
        dto.put("appId", appId);
        dto.put("bizType", bizType);
        dto.put("bizId", bizId);
        dto.put("httpParams", params);
        return dto.toJSONString();
    }

    private static void app(long id, String secret) {
        String partner = TestPartner.URL;
        // REPLACE lets reruns overwrite the row; every app shares APP_KEY and differs only by
        // secret, and both notify URLs point at the partner.
        DB.update("REPLACE INTO app (id, developer_id, credits_consume_notify_url, record_notify_url, app_key, secret_code)"
                + " VALUES (?, 1, ?, ?, ?, ?)", id, partner + "/messages/notify", partner + "/messages/record/notify",
                APP_KEY, secret);
    }

    private static List<Map<String, Object>> rows(long appId, String bizId) {
        // Rows are matched by substring of biz_params; wait is negative once next_time has passed.
        return DB.queryForList("SELECT number, TIMESTAMPDIFF(SECOND, NOW(), next_time) AS wait FROM http_message"
                + " WHERE app_id = ? AND biz_params LIKE ?", appId, "%" + bizId + "%");
    }

    /**
     * Polls the partner's log every 200 ms for up to 45 s and returns the first request at path
     * that matches; fail throws, so its generic return is only there to compile.
     */
    private static PartnerServer.Request awaitRequest(String path, Predicate<PartnerServer.Request> match) throws Exception {
        long deadline = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < deadline) {
            for (PartnerServer.Request request : TestPartner.requests()) {
                if (path.equals(request.path) && match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(200);
        }
        return fail("no request at " + path);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void anAddCreditsToABlacklistedHostIsNotSentAndComesBackFailed(@Autowired BlackHostConfig blackHosts) throws Exception {
        String blocked = TestPartner.URL + "/developer/credits/blocked";
        String order = UUID.randomUUID().toString();
        JSONObject add = new JSONObject();
        // addCredits.noRetry.appIds: its outcome goes back at once
        add.put("appId", "2001");
        add.put("consumerId", "3001");
        add.put("relationId", order);
        add.put("relationType", "game");
        add.put("httpType", "post");
        add.put("httpUrl", blocked);
        add.put("callbackTopic", "TOPIC_MESSAGES_TEST_CALLBACK");
        add.put("callbackTag", "add");
        // A collector of its own, with its own group and topic, started here and stopped in
        // finally.
        TestCallbacks callbacks = TestCallbacks.start(rocketMqProducer, rocketMqProducer.getNamesrvAddr(),
                "CID_messages_test", "TOPIC_MESSAGES_TEST_CALLBACK");
        // Blocks the exact URL the message targets; set back to an empty string in finally, so
        // later tests are not blocked.
        ReflectionTestUtils.setField(blackHosts, "blackHostConfig", blocked);
        try {
            consume(topics.getAddCredits(), null, add.toJSONString());
            JSONObject result = callbacks.awaitMessage("relationId", order);
            assertEquals("failed", result.getString("callbackType"));
            assertEquals("http cancelled", result.getString("message"));
        } finally {
            ReflectionTestUtils.setField(blackHosts, "blackHostConfig", "");
            callbacks.stop();
        }
        // The blocked path must never have been requested, even though the callback reports
        // failure.
        assertTrue(TestPartner.requests().stream().noneMatch(r -> "/developer/credits/blocked".equals(r.path)));
    }
}
