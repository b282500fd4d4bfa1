/*
 * Integration tests that push credits messages (deduct, add and virtual exchange) straight into
 * the program's broker listener bean and check the outcome in three places: the result message on
 * the callback topic, rows in the MariaDB credits tables, and the requests recorded by the partner
 * server. The static JdbcTemplate and the static callback subscriber are shared by all tests; the
 * subscriber is started once before the tests and stopped once after them. Each test therefore
 * uses a fresh UUID order number and a nanoTime uid, and filters every callback, row and recorded
 * request by them. subMsg and addMsg build the messages, and signed and sign compute the signature
 * that the developer checks.
 */
package cn.com.talrevex.service.impl;

import static cn.com.talrevex.TestCallbacks.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsType;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.mq.RocketMQTopicConstant;
import cn.com.talrevex.stub.partner.PartnerServer;
import cn.com.talrevex.tool.AssembleTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.elasticjob.lite.api.ShardingContext;
import io.elasticjob.lite.api.simple.SimpleJob;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The credits jobs at the developer's credits URLs: deduct, add with its retry and virtual goods,
 * each message handed to the program's listener and ending with its result on the message's callback topic.
 */
@SpringBootTest(properties = {"reconciliation.appIds=2004,301", "custom.merchant.appIds={\"mobike\":[302]}"})
@ExtendWith(OutputCaptureExtension.class)
class CreditsJobsTest {

    // APP is listed in reconciliation.appIds in the test properties, which is why its deductions
    // and adds are expected to leave a tb_reconciliation_record row; MOBIKE_APP is the only app
    // listed under custom.merchant.appIds.
    private static final long APP = 301L;
    private static final long MOBIKE_APP = 302L;
    /** addCredits.noRetry.appIds */
    private static final long NO_RETRY_APP = 2001L;
    // Every message built here names this topic as its callback topic, and the subscriber started
    // in start listens on it.
    private static final String TOPIC = "TOPIC_CREDITS_TEST_CALLBACK";
    private static final String APP_KEY = "test-credits-appkey";
    // The secret is used for signing and is also put into each message's authParams, so the tests
    // check that it never appears in the captured log output.
    private static final String APP_SECRET = "test-credits-secret";

    // The connection's default schema is credits, so unqualified tables such as
    // tb_reconciliation_record resolve there, while the other schemas are named in each query.
    private static final JdbcTemplate DB = new JdbcTemplate(
            new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/credits", "root", ""));
    // Static because the @BeforeAll method that fills it is static; it receives callbacks from
    // every test, so lookups must filter by order number.
    private static TestCallbacks callbacks;

    // This is the bean the broker consumer calls, so invoking consumeMessage directly skips the
    // broker on the way in, while results still leave through the real broker.
    @Autowired
    @Qualifier("bootRocketMqMessageListener")
    private MessageListenerConcurrently listener;
    @Autowired
    private RocketMQTopicConstant topics;
    // The retry job is run by hand with a single shard, so one call covers every stored row that
    // is due.
    @Autowired
    @Qualifier("addCreditsRetryJob")
    private SimpleJob addCreditsRetryJob;

    // JUnit's Spring extension injects the producer and the name-server property into this static
    // method; the partner server is started before the subscriber, so it is up before any test
    // sends a message.
    @BeforeAll
    static void start(@Autowired DefaultMQProducer producer, @Value("${rocketmq.name-server}") String nameServer) throws Exception {
        TestPartner.ensureStarted();
        callbacks = TestCallbacks.start(producer, nameServer, "CID_credits_test", TOPIC);
    }

    @AfterAll
    static void stop() {
        callbacks.stop();
    }

    // The partner's balances fit a start of 1000 for each new uid: 1000 - 30 gives the expected
    // 970, and 5000 then exceeds the remaining 970.
    @Test
    void deductChangesTheUsersCreditsAtTheDeveloperAndOneBeyondTheBalanceComesBackFailed(CapturedOutput log) throws Exception {
        String uid = "u" + System.nanoTime();
        String order = UUID.randomUUID().toString();
        consume(topics.getSubCredits(), subMsg(APP, uid, order, 30, null));

        // The test waits for the callback of this order only, because the subscriber also holds
        // results from the other tests.
        JSONObject result = callbacks.awaitMessage(m -> order.equals(m.getString("relationId")));
        assertEquals("sub", result.getString("_tags"));
        assertEquals("COMPLETED", result.getString("resultType"));
        assertEquals(1, result.getIntValue("code"));
        assertEquals(970L, result.getLongValue("credits"));
        // These rows are polled because they may be written after the callback arrives;
        // change_type 2 and log_type 1 are the values this test expects for a deduction.
        await(() -> count("SELECT COUNT(*) FROM consumer_crecord.consumer_credits_log WHERE relation_id = ? AND change_type = 2 AND credits = 30", order) == 1);
        await(() -> count("SELECT COUNT(*) FROM tb_reconciliation_record WHERE app_id = ? AND order_num = ? AND log_type = 1 AND response_status = 1", APP, order) == 1);
        assertFalse(log.getAll().contains(APP_SECRET));

        String tooMuch = UUID.randomUUID().toString();
        consume(topics.getSubCredits(), subMsg(APP, uid, tooMuch, 5000, null));
        JSONObject failed = callbacks.awaitMessage(m -> tooMuch.equals(m.getString("relationId")));
        // The refused deduction must come back with code 3, the developer's error text and no
        // credits value; checking the log table at once, without polling, confirms that no credits
        // log row was written.
        assertEquals(3, failed.getIntValue("code"));
        assertEquals("积分不足", failed.getString("errorMessage"));
        assertNull(failed.getLong("credits"));
        assertEquals(0, count("SELECT COUNT(*) FROM consumer_crecord.consumer_credits_log WHERE relation_id = ?", tooMuch));
    }

    // Both apps receive the same extra params, including accesstoken, but only the request for the
    // merchant app 302 may carry it as a header.
    @Test
    void onlyAnAppConfiguredAsAMerchantGetsTheMerchantsHeaders() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("time", "20260101120000");
        params.put("accesstoken", "token-302");
        String order = UUID.randomUUID().toString();
        String generic = UUID.randomUUID().toString();
        consume(topics.getSubCredits(), subMsg(MOBIKE_APP, "u" + System.nanoTime(), order, 1, params));
        consume(topics.getSubCredits(), subMsg(APP, "u" + System.nanoTime(), generic, 1, params));
        // Both callbacks are awaited before reading the recorded requests, so that both requests
        // have already reached the partner server.
        callbacks.awaitMessage(m -> order.equals(m.getString("relationId")));
        callbacks.awaitMessage(m -> generic.equals(m.getString("relationId")));

        assertEquals("token-302", partnerRequest(order).headers.get("accesstoken"));
        assertFalse(partnerRequest(generic).headers.containsKey("accesstoken"));
    }

    // 1000 + 50 gives the expected 1050; change_type 1 and log_type 2 are this test's values for
    // an add.
    @Test
    void addChangesTheUsersCreditsAtTheDeveloperWithItsLogAndReconciliation(CapturedOutput log) throws Exception {
        String order = UUID.randomUUID().toString();
        consume(topics.getAddCredits(), addMsg("u" + System.nanoTime(), order, 50, TestPartner.URL + "/developer/credits/add"));

        JSONObject result = callbacks.awaitMessage(m -> order.equals(m.getString("relationId")));
        assertEquals("add", result.getString("_tags"));
        assertEquals("completed", result.getString("callbackType"));
        assertEquals(1050L, JSON.parseObject(result.getString("message")).getLongValue("credits"));
        await(() -> count("SELECT COUNT(*) FROM consumer_crecord.consumer_credits_log WHERE relation_id = ? AND change_type = 1 AND credits = 50", order) == 1);
        await(() -> count("SELECT COUNT(*) FROM tb_reconciliation_record WHERE app_id = ? AND order_num = ? AND log_type = 2 AND response_status = 1", APP, order) == 1);
        // No http_message row may mention the order after a success, so nothing is left for the
        // retry job to resend.
        assertEquals(0, storedRows(order));
        assertFalse(log.getAll().contains(APP_SECRET));
    }

    @Test
    void anAddOfAnAppWithoutRetryThatTheDeveloperRefusesIsSentOnceWithOneCallback() throws Exception {
        String order = UUID.randomUUID().toString();
        AddCreditsMsgDto msg = addMsg("u" + System.nanoTime(), order, 20, TestPartner.URL + "/developer/credits/add");
        msg.setAppId(String.valueOf(NO_RETRY_APP));
        // The sign is overwritten after signing, so the developer rejects the request with its
        // signature error.
        msg.getAuthParams().put("sign", "not-the-sign");
        consume(topics.getAddCredits(), msg);

        JSONObject result = callbacks.awaitMessage(m -> order.equals(m.getString("relationId")));
        assertEquals("签名错误", JSON.parseObject(result.getString("message")).getString("errorMessage"));
        assertEquals(0, storedRows(order));
        // The retry job runs after the refusal; the one-second sleep gives any resend or second
        // callback time to show up, and the counts of 1 then prove that neither happened.
        addCreditsRetryJob.execute(new ShardingContext("addCreditsRetryJob", 1, 0));
        Thread.sleep(1000);
        assertEquals(1, TestPartner.requests().stream().filter(r -> order.equals(r.params.get("orderNum"))).count());
        assertEquals(1, callbacks.received().stream().filter(m -> order.equals(m.getString("relationId"))).count());
    }

    @Test
    void anAddWhoseFirstCallFailsIsSentAgainByTheRetryRunAndThenSucceeds(CapturedOutput log) throws Exception {
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the first call fails to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String order = UUID.randomUUID().toString();
        // nothing answers at the developer's address at first
        consume(topics.getAddCredits(), addMsg("u" + System.nanoTime(), order, 20, "http://127.0.0.1:" + port + "/developer/credits/add"));
        await(() -> log.getAll().contains("addCreditsToDeveloper failed bizId:" + order));
        // After the failure the message must sit in exactly one stored row, and no callback may
        // have been sent yet.
        assertEquals(1, storedRows(order));
        assertTrue(callbacks.received().stream().noneMatch(m -> order.equals(m.getString("relationId"))));

        // The developer server now starts on the same port, so the stored URL reaches it when the
        // message is resent.
        PartnerServer developer = PartnerServer.start(port);
        try {
            // next_time is moved to now so that the retry job picks up the row on this run instead
            // of waiting for its scheduled time; biz_params is matched on the order text.
            DB.update("UPDATE developer_app.http_message SET next_time = NOW() WHERE biz_params LIKE ?", "%" + order + "%");
            addCreditsRetryJob.execute(new ShardingContext("addCreditsRetryJob", 1, 0));
            JSONObject result = callbacks.awaitMessage(m -> order.equals(m.getString("relationId")));
            assertEquals("completed", result.getString("callbackType"));
            // The resend succeeds with 1000 + 20, and the stored row is then removed.
            assertEquals(1020L, JSON.parseObject(result.getString("message")).getLongValue("credits"));
            await(() -> storedRows(order) == 0);
        } finally {
            developer.stop();
        }
    }

    @Test
    void anAddThatTheDeveloperRefusesWithATokenErrorIsKeptForTheRetryRun(CapturedOutput log) throws Exception {
        String order = UUID.randomUUID().toString();
        // this developer's server wants a bearer token and answers 401 {"error":"invalid_token"}
        consume(topics.getAddCredits(), addMsg("u" + System.nanoTime(), order, 20, TestPartner.URL + "/hongqi/credits/add"));
        // The test waits for the logged response and then one more second, so that a callback, if
        // one were sent, would already have arrived before the checks.
        await(() -> log.getAll().contains("[response bizId " + order));
        Thread.sleep(1000);
        assertEquals(1, storedRows(order));
        assertTrue(callbacks.received().stream().noneMatch(m -> order.equals(m.getString("relationId"))));
    }

    @Test
    void virtualExchangeReachesTheDeveloperAndItsResultComesBack() throws Exception {
        String order = UUID.randomUUID().toString();
        // Credits is null here, so the signed params carry no credits key; after params is added,
        // sign drops the old sign and signs the whole query again.
        Map<String, String> query = signed("u" + System.nanoTime(), order, null);
        query.put("params", "goods-1");
        query.put("sign", sign(query));
        VirtualMsgDto msg = new VirtualMsgDto();
        msg.setAppId(String.valueOf(APP));
        msg.setConsumerId("3001");
        msg.setOrderId(order);
        msg.setHttpUrl(AssembleTool.assembleUrl(TestPartner.URL + "/developer/virtual/exchange", query));
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("virtual");
        consume(topics.getVirtualExchange(), msg);

        // Virtual results carry orderId instead of relationId, so the match uses that field.
        JSONObject result = callbacks.awaitMessage(m -> order.equals(m.getString("orderId")));
        assertEquals("virtual", result.getString("_tags"));
        assertEquals("completed", result.getString("callbackType"));
        JSONObject body = JSON.parseObject(result.getString("body"));
        assertEquals("success", body.getString("status"));
        assertTrue(body.getString("supplierBizId").startsWith("dev"));
        // This checks that the params value in the assembled URL reached the developer.
        assertEquals("goods-1", partnerRequest(order).params.get("params"));
    }

    // CONSUME_SUCCESS is expected even for messages the developer refuses, because refusals come
    // back as callbacks; the listener is called with no consume context.
    private void consume(String topic, Object msg) {
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS,
                listener.consumeMessage(List.of(TestCallbacks.message(topic, JSON.toJSONBytes(msg))), null));
    }

    // The credits value is boxed to Long for signed, so it is always included in the signature;
    // httpType 2 is the value this message uses.
    private static SubCreditsMsgDto subMsg(long appId, String uid, String order, long credits, Map<String, String> params) {
        Map<String, String> authParams = signed(uid, order, credits);
        // the message carries the secret too; the program sends the request without it
        authParams.put("appSecret", APP_SECRET);
        CreditConsumeParams consume = new CreditConsumeParams();
        consume.setUid(uid);
        consume.setCredits(credits);
        SubCreditsMsgDto msg = new SubCreditsMsgDto();
        msg.setAppId(appId);
        msg.setConsumerId(3001L);
        msg.setHttpUrl(TestPartner.URL + "/developer/credits/sub");
        msg.setHttpType(2);
        msg.setAuthParams(authParams);
        msg.setParams(params);
        msg.setCreditConsumeParams(consume);
        msg.setRelationId(order);
        msg.setRelationType(SubCreditsType.EXCHANGE);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("sub");
        return msg;
    }

    // Unlike the deduct message, appId, consumerId and httpType are strings here, and the order
    // number also serves as the callback key.
    private static AddCreditsMsgDto addMsg(String uid, String order, long credits, String url) {
        AddCreditsMsgDto msg = new AddCreditsMsgDto();
        msg.setAppId(String.valueOf(APP));
        msg.setConsumerId("3001");
        msg.setRelationId(order);
        msg.setRelationType("game");
        msg.setHttpType("post");
        msg.setHttpUrl(url);
        Map<String, String> authParams = signed(uid, order, credits);
        authParams.put("appSecret", APP_SECRET);
        msg.setAuthParams(authParams);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("add");
        msg.setCallbackKey(order);
        return msg;
    }

    /**
     * The credits SDK's request params, signed with the app's secret as the developer checks them.
     */
    private static Map<String, String> signed(String uid, String order, Long credits) {
        // These are the fields the developer's signature check covers; the timestamp is the
        // current time in milliseconds.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", APP_KEY);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("uid", uid);
        params.put("orderNum", order);
        params.put("type", "exchange");
        if (credits != null) {
            params.put("credits", String.valueOf(credits));
        }
        params.put("sign", sign(params));
        return params;
    }

    // Working on a copy leaves the caller's map untouched and keeps the secret out of it; removing
    // any earlier sign lets a map that was already signed be signed again.
    private static String sign(Map<String, String> params) {
        Map<String, String> map = new HashMap<>(params);
        map.remove("sign");
        map.put("appSecret", APP_SECRET);
        return SignTool.sign(map);
    }

    // The COUNT result comes back as an Integer and is unboxed to int.
    private static int count(String sql, Object... args) {
        return DB.queryForObject(sql, Integer.class, args);
    }

    // This counts stored HTTP messages whose biz_params mention the order, which the add tests
    // treat as the number of messages waiting for a resend.
    private static int storedRows(String order) {
        return count("SELECT COUNT(*) FROM developer_app.http_message WHERE biz_params LIKE ?", "%" + order + "%");
    }

    // This returns the first recorded request whose orderNum param matches, without waiting;
    // callers await the callback first, and a missing request fails the test with an
    // AssertionError.
    private static PartnerServer.Request partnerRequest(String order) throws Exception {
        return TestPartner.requests().stream().filter(r -> order.equals(r.params.get("orderNum"))).findFirst()
                .orElseThrow(() -> new AssertionError("no request for " + order));
    }
}
