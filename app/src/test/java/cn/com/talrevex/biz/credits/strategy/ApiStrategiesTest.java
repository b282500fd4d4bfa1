/*
 * Drives the credits service's deduct, add and virtual-exchange entry points with messages for
 * apps bound to different strategies, then checks each outcome in two places: the callback message
 * the service publishes on a test topic, which one shared TestCallbacks consumer collects, and the
 * requests TestPartner records. The helpers sub, add and virtual build these messages with the
 * callback topic and a tag, and tests override only the fields a strategy needs. Each test keys
 * its lookups by a fresh UUID order, so tests that share the partner's request log and the
 * callback topic never match each other's traffic. The partner and the callback consumer have to
 * be running before the first message is sent, which start ensures.
 */
package cn.com.talrevex.biz.credits.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsType;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.credits.sdk.AddCreditsParams;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.stub.partner.PartnerServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Each ApiStrategy through the credits jobs: the deductions, adds and virtual goods of an app it serves reach
 * its partner in the strategy's form, and the strategy's reading of the answer is what the callback carries.
 * HuNanLianTong (1012) and UnionPayCreditsJiDian (1022) are registered at start-up, JingDong (1015) is its
 * config's, Demo, Disu and Puhui are the apps of their CustomAppConfig entries.
 */
@SpringBootTest(properties = "custom.merchant.appIds={\"demo\":[960],\"disu\":[961],\"puhui\":[962]}")
class ApiStrategiesTest {

    /**
     * Every message built here names this as its callback topic, and the collector started in
     * start listens on it, so only results of this class's messages come back to it.
     */
    private static final String TOPIC = "TOPIC_STRATEGY_TEST_CALLBACK";
    private static TestCallbacks callbacks;

    @Autowired
    private CreditsService creditsService;

    @BeforeAll
    static void start(@Autowired DefaultMQProducer producer, @Value("${rocketmq.name-server}") String nameServer) throws Exception {
        // Every strategy here posts to TestPartner.URL, and the assertions read its request log,
        // so it must be up before any message is sent.
        TestPartner.ensureStarted();
        // Subscribes under its own consumer group, so callbacks on TOPIC are collected here for
        // this class alone.
        callbacks = TestCallbacks.start(producer, nameServer, "CID_strategies_test", TOPIC);
    }

    @AfterAll
    static void stop() {
        callbacks.stop();
    }

    @Test
    void demoOnlyLogsAndTheStandardDeductionRuns() throws Exception {
        // The same value is the partner's orderNum and the message's relationId, which the
        // callback carries back; this is how awaitMessage and partner pick out this test's
        // traffic.
        String order = UUID.randomUUID().toString();
        Map<String, String> auth = params("u" + System.nanoTime(), order, 30);
        auth.put("appKey", "test-credits-appkey");
        auth.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // appSecret goes only into the copy that is signed, so the sign covers the secret while
        // auth, which is sent, never holds it.
        Map<String, String> signed = new HashMap<>(auth);
        signed.put("appSecret", "test-credits-secret");
        auth.put("sign", SignTool.sign(signed));
        // App 960 is the demo app named in the test properties; the request is still expected at
        // the standard /developer/credits/sub path.
        creditsService.subCredits(sub(960, TestPartner.URL + "/developer/credits/sub", order, auth));

        JSONObject result = callbacks.awaitMessage("relationId", order);
        assertEquals(1, result.getIntValue("code"));
        // The expected balances, 970 here and 1020 after a later add of 50 to the same uid, fit a
        // fresh uid starting at 1000: 1000 - 30 = 970.
        assertEquals(970L, result.getLongValue("credits"));
        assertEquals("/developer/credits/sub", partner("orderNum", order).path);
    }

    @Test
    void disuDeductsAndAddsWithItsTokenAndForm() throws Exception {
        // nanoTime gives each run a new account at the partner; the add below reuses this uid so
        // its balance continues from the deduction.
        String uid = "u" + System.nanoTime();
        String order = UUID.randomUUID().toString();
        // The /unused URL is not where the request lands: it is expected at the strategy's own
        // /disu/integral/change path, found by the integralFlow parameter.
        creditsService.subCredits(sub(961, TestPartner.URL + "/unused", order, params(uid, order, 30)));
        assertEquals(970L, callbacks.awaitMessage("relationId", order).getLongValue("credits"));
        PartnerServer.Request request = partner("integralFlow", order);
        assertEquals("/disu/integral/change", request.path);
        // The strategy's form marks this deduction with type 2.
        assertEquals("2", request.params.get("type"));

        String added = UUID.randomUUID().toString();
        creditsService.addCredits(add(961, TestPartner.URL + "/unused", added, params(uid, added, 50), null));
        // The add callback nests the partner's answer as a JSON string under message, so it is
        // parsed a second time; 970 + 50 = 1020.
        assertEquals(1020L, JSON.parseObject(callbacks.awaitMessage("relationId", added).getString("message")).getLongValue("credits"));
    }

    @Test
    void jingDongDeductsNegativePointsAndAnswersTheBalanceItQueries() throws Exception {
        String order = UUID.randomUUID().toString();
        String url = TestPartner.URL + "/developer/credits/sub?uid=u" + System.nanoTime() + "&orderNum=" + order
                + "&appKey=test-jingdong-appkey&credits=30&description=test";
        // No authParams here: the order's fields travel in the URL's query, and the partner sees
        // them under the strategy's own names.
        SubCreditsMsgDto msg = sub(1015, url, order, null);
        msg.setHttpType(1);
        msg.setAppSecret("test-jingdong-secret");
        creditsService.subCredits(msg);

        JSONObject result = callbacks.awaitMessage("relationId", order);
        assertEquals(1, result.getIntValue("code"));
        assertEquals(970L, result.getLongValue("credits"));
        // Found by body text rather than a query parameter, because this strategy posts its
        // request as JSON.
        PartnerServer.Request request = TestPartner.requests().stream().filter(r -> r.body.contains(order)).findFirst().orElseThrow();
        // A deduction of 30 credits is sent as negative points, 30 becoming "-30".
        assertEquals("-30", JSON.parseObject(request.body).getString("points"));
    }

    @Test
    void huNanLianTongGrantsTheConfiguredBenefit() throws Exception {
        String order = UUID.randomUUID().toString();
        // The benefit code and the phone number ride in the URL query; the virtual callback is
        // looked up by orderId, not relationId.
        creditsService.virtualExchange(virtual(1012, order, TestPartner.URL + "/unused?params=HN-BENEFIT-1&uid=13800000000"));

        // The virtual callback holds the answer as a JSON string under body, parsed once more to
        // read status.
        assertEquals("success", JSON.parseObject(callbacks.awaitMessage("orderId", order).getString("body")).getString("status"));
        assertEquals("/hunanliantong/aop", partner("busiSerial", order).path);
    }

    @Test
    void puhuiSendsTheEncryptedCouponGrantAndReadsTheEncryptedAnswer() throws Exception {
        String order = UUID.randomUUID().toString();
        VirtualMsgDto msg = virtual(962, order, TestPartner.URL + "/puhui/coupon/send?params=C-1&uid=13900000000");
        // The ip goes in the message's params because this strategy's request includes it.
        msg.setParams(Map.of("ip", "127.0.0.1"));
        creditsService.virtualExchange(msg);

        // Only the callback is checked, since the request and the answer travel encrypted.
        assertEquals("success", JSON.parseObject(callbacks.awaitMessage("orderId", order).getString("body")).getString("status"));
    }

    @Test
    void unionPayCreditsJiDianDeductsAndAddsSignedWithEncryptedPoints() throws Exception {
        long consumerId = System.nanoTime();
        // The consumer needs an open id for this app under that key, in another database than the
        // one the service is tested against; a nanoTime consumer id keeps rows from earlier runs
        // from colliding.
        new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/consumer_center", "root", "")).update(
                "INSERT INTO consumer_extra (consumer_id, json) VALUES (?, ?)",
                consumerId, "{\"unionOpenIds\":{\"test-unionpaycredits-union\":\"open" + consumerId + "\"}}");

        String order = UUID.randomUUID().toString();
        SubCreditsMsgDto msg = sub(1022, TestPartner.URL + "/unionpay/credits/jidian/cost", order, null);
        msg.setConsumerId(consumerId);
        msg.getCreditConsumeParams().setOrderNum(order);
        // 2000 credits is the amount the partner is expected to refuse; its error text comes back
        // in the callback's errorMessage.
        msg.getCreditConsumeParams().setCredits(2000L);
        creditsService.subCredits(msg);
        JSONObject result = callbacks.awaitMessage("relationId", order);
        assertEquals("积分不足", result.getString("errorMessage"));

        String added = UUID.randomUUID().toString();
        AddCreditsParams addParams = new AddCreditsParams();
        addParams.setOrderNum(added);
        addParams.setCredits(50L);
        AddCreditsMsgDto add = add(1022, TestPartner.URL + "/unionpay/credits/jidian/get", added, null, addParams);
        // AddCreditsMsgDto holds the consumer id as a String, while SubCreditsMsgDto takes a long.
        add.setConsumerId(String.valueOf(consumerId));
        creditsService.addCredits(add);
        assertEquals("ok", JSON.parseObject(callbacks.awaitMessage("relationId", added).getString("message")).getString("status"));
        JSONObject sent = JSON.parseObject(TestPartner.requests().stream().filter(r -> r.body.contains(added)).findFirst().orElseThrow().body);
        // The points are sent encrypted, so the sent pointAt must differ from the plain 50.
        assertNotEquals("50", sent.getString("pointAt"));
    }

    /**
     * Values are strings, since they go out as request parameters; credits 30 becomes "30".
     */
    private static Map<String, String> params(String uid, String order, long credits) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("orderNum", order);
        params.put("credits", String.valueOf(credits));
        return params;
    }

    /**
     * Defaults to httpType 2, consumer 9600 and relation type EXCHANGE with callback tag sub; a
     * null authParams leaves signing to the strategy, and callers change httpType, the consumer or
     * the consume params where a strategy needs them.
     */
    private static SubCreditsMsgDto sub(long appId, String url, String order, Map<String, String> authParams) {
        CreditConsumeParams consume = new CreditConsumeParams();
        consume.setDescription("test");
        SubCreditsMsgDto msg = new SubCreditsMsgDto();
        msg.setAppId(appId);
        msg.setConsumerId(9600L);
        msg.setHttpUrl(url);
        msg.setHttpType(2);
        msg.setAuthParams(authParams);
        msg.setCreditConsumeParams(consume);
        msg.setRelationId(order);
        msg.setRelationType(SubCreditsType.EXCHANGE);
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("sub");
        return msg;
    }

    /**
     * Both authParams and addParams may be null; the callback key equals the relation id, so the
     * callback can be matched on either.
     */
    private static AddCreditsMsgDto add(long appId, String url, String order, Map<String, String> authParams, AddCreditsParams addParams) {
        AddCreditsMsgDto msg = new AddCreditsMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9600");
        msg.setRelationId(order);
        msg.setRelationType("game");
        msg.setHttpType("post");
        msg.setHttpUrl(url);
        msg.setAuthParams(authParams);
        msg.setAddCreditsParams(addParams);
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("add");
        msg.setCallbackKey(order);
        return msg;
    }

    private static VirtualMsgDto virtual(long appId, String order, String url) {
        VirtualMsgDto msg = new VirtualMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9600");
        msg.setOrderId(order);
        msg.setHttpUrl(url);
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("virtual");
        return msg;
    }

    /**
     * Looks once, without waiting, at the partner's log for the first request whose query
     * parameter equals value, failing the test with both named; callers use it only after the
     * callback has arrived, when the request has already been made.
     */
    private static PartnerServer.Request partner(String param, String value) throws Exception {
        return TestPartner.requests().stream().filter(r -> value.equals(r.params.get(param))).findFirst()
                .orElseThrow(() -> new AssertionError("no partner request with " + param + "=" + value));
    }
}
