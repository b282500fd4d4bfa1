/*
 * Sends deduct, add, virtual-goods and notice messages for app ids of a second set of merchants,
 * then waits on TOPIC for each callback. It checks what the service reported along with what the
 * partner server or database tables recorded. Three helpers, sub, add and virtual, build a message
 * from the same kind of query params, send it through CreditsService and block until the callback
 * keyed by the order or order id arrives. Balances follow from 1000 per new user. Some tests rely
 * on the order of their steps, such as a deduction being logged before a failed notice rolls it
 * back.
 */
package cn.com.talrevex.biz.credits;

import static cn.com.talrevex.TestCallbacks.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsType;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.constant.WuFangZhaiConfig;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.stub.partner.PartnerServer;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;
import cn.com.talrevex.tool.AssembleTool;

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
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The merchants of the second half, each for an app configured as that merchant (application.properties): the
 * deduct, add, notice and virtual goods messages reach the stand-in merchant in its own form,
 * and what it answers lands in the callback as the merchant's class maps it. Every user starts with 1000 points
 * at the stand-in.
 */
@SpringBootTest
class MerchantsSecondHalfTest {

    /**
     * These ids must match the apps configured for these merchants, and the assertions assume
     * those mappings.
     */
    private static final long ICBC = 1013, INOHERB = 1014, LIVAT = 1016, PINGAN = 1018, SPDBANK = 1019, SUNING = 1020,
            UNION_JIDIAN = 1021, UNION_RED = 1023, WUFANGZHAI = 1024, ZH = 1025, SINA = 56617, WJRCB = 62363;
    private static final String TOPIC = "TOPIC_MERCHANTS2_TEST_CALLBACK";
    /**
     * Works on the credits database. Other databases are named in full in the SQL, such as
     * developer_app and consumer_center.
     */
    private static final JdbcTemplate DB = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/credits", "root", ""));
    private static TestCallbacks callbacks;

    @Autowired
    private CreditsService creditsService;
    @Autowired
    private WuFangZhaiConfig wuFangZhaiConfig;
    @Autowired
    private StringRedisTemplate redis;

    @BeforeAll
    static void start(@Autowired DefaultMQProducer producer, @Value("${rocketmq.name-server}") String nameServer,
                      @Value("${rocketmq.consumer.group}") String group) throws Exception {
        TestPartner.ensureStarted();
        // The three apps that are sent notices get a notify URL at the partner. WJRCB gets a path
        // of its own, which its test reads back.
        for (long app : new long[]{LIVAT, ZH, WJRCB}) {
            DB.update("REPLACE INTO developer_app.app (id, developer_id, credits_consume_notify_url, app_key, secret_code) VALUES (?, 1, ?, ?, ?)",
                    app, TestPartner.URL + (app == WJRCB ? "/wjrcb/notify" : "/notify/developer"), "test-notify-appkey", "test-notify-secret");
        }
        // a group of this run's own, so that a run beside it (another consumer group setting) takes none of these
        callbacks = TestCallbacks.start(producer, nameServer, group + "_merchants2_test", TOPIC);
    }

    @AfterAll
    static void stop() {
        callbacks.stop();
    }

    @Test
    void inoherbChangesPointsWithItsTokenAndSendsCoupons() throws Exception {
        String uid = uid();
        JSONObject deducted = sub(INOHERB, "/inoherb/points", uid, 30);
        assertEquals(1, deducted.getIntValue("code"));
        assertEquals(970L, deducted.getLongValue("credits"));
        PartnerServer.Request request = partner("/inoherb/points", deducted.getString("relationId"));
        // The deduction is sent as a negative change: 30 becomes -30.
        assertEquals("-30", JSON.parseObject(request.body).getString("changePoint"));
        JSONObject refused = sub(INOHERB, "/inoherb/points", uid, 5000);
        assertEquals(3, refused.getIntValue("code"));
        assertEquals("积分不足", refused.getString("errorMessage"));

        // After the refused 5000, 970 + 50 = 1020.
        assertEquals(1020L, add(INOHERB, "/inoherb/points", uid, 50).getLongValue("credits"));
        assertEquals("success", virtual(INOHERB, "/inoherb/coupon", uid, "C1|50", null).getString("status"));
    }

    @Test
    void livatDeductsWithSignedHeadersAndAFailedOrderGivesThePointsBack() throws Exception {
        String uid = uid();
        JSONObject deducted = sub(LIVAT, "/livat/credits/sub", uid, 30);
        String order = deducted.getString("relationId");
        assertEquals(970L, deducted.getLongValue("credits"));
        assertEquals("test-livat-appid", partner("/livat/credits/sub", order).headers.get("appid"));
        // Status 1 is a recorded deduction of 30, waiting on the order's outcome.
        await(() -> count("SELECT COUNT(*) FROM livat_rollback_record WHERE order_num = ? AND record_status = 1 AND credits = 30", order) == 1);

        // A failed notice moves the record to status 2 with the notice's error text and sends the
        // points back. The refund request is marked with the order plus -rollback.
        creditsService.notifyDeveloper(notice(LIVAT, order, uid, false));
        await(() -> count("SELECT COUNT(*) FROM livat_rollback_record WHERE order_num = ? AND record_status = 2 AND rollback_message = 'out of stock'", order) == 1);
        assertEquals("30", JSON.parseObject(partner("/livat/credits/add", order + "-rollback").body).getString("Score"));
        // a notice without the user: the merchant refuses the refund, and the record says so
        String unpaid = sub(LIVAT, "/livat/credits/sub", uid, 10).getString("relationId");
        await(() -> count("SELECT COUNT(*) FROM livat_rollback_record WHERE order_num = ? AND record_status = 1", unpaid) == 1);
        // The notice has no user, so the refund is refused and the record ends at status 3.
        creditsService.notifyDeveloper(notice(LIVAT, unpaid, null, false));
        await(() -> count("SELECT COUNT(*) FROM livat_rollback_record WHERE order_num = ? AND record_status = 3", unpaid) == 1);
        // 1000 - 30 + 30 (refunded) - 10 (not refunded) + 50 = 1040.
        assertEquals(1040L, add(LIVAT, "/livat/credits/add", uid, 50).getLongValue("credits"));

        assertEquals("success", virtual(LIVAT, "/livat/picm", uid, "PIC1", null).getString("status"));
        assertEquals("success", virtual(LIVAT, "/livat/picm", uid, "HJJF-100", null).getString("status"));
        // A zero deduction reads the balance. PIC1 leaves it alone and HJJF-100 adds 100, so 1040
        // + 100 = 1140.
        assertEquals(1140L, sub(LIVAT, "/livat/credits/sub", uid, 0).getLongValue("credits"));
    }

    @Test
    void suningDeductsWithSignedEncryptedParamsAndGrantsOnce() throws Exception {
        String uid = uid();
        // The path is not used, since this merchant's requests do not go to the URL. The uid must
        // not show up in plain form in any recorded body.
        JSONObject deducted = sub(SUNING, "/developer/unused", uid, 30);
        assertEquals(1, deducted.getIntValue("code"));
        assertEquals(970L, deducted.getLongValue("credits"));
        assertEquals(deducted.getString("relationId") + "_suning", deducted.getString("bizId"));
        assertFalse(TestPartner.requests().stream().anyMatch(r -> r.path.startsWith("/suning") && r.body.contains(uid)));
        JSONObject refused = sub(SUNING, "/developer/unused", uid, 5000);
        assertEquals(3, refused.getIntValue("code"));
        assertEquals("猫粮不足", refused.getString("errorMessage"));

        String order = UUID.randomUUID().toString();
        // Both sends share one orderNum, so the second is refused as a duplicate grant.
        assertEquals("success", virtual(SUNING, "/developer/unused", uid, "A1|G2", order).getString("status"));
        JSONObject again = virtual(SUNING, "/developer/unused", uid, "A1|G2", order);
        assertEquals("fail", again.getString("status"));
        assertEquals("重复发放", again.getString("errorMessage"));
    }

    @Test
    void wuFangZhaiChangesCardPointsAndSendsCouponsToTheCardsMobile() throws Exception {
        String card = uid();
        JSONObject deducted = sub(WUFANGZHAI, "/developer/unused", card, 30);
        assertEquals(970L, deducted.getLongValue("credits"));
        assertEquals(3, sub(WUFANGZHAI, "/developer/unused", card, 5000).getIntValue("code"));
        // After the refused 5000, 970 + 20 = 990. The JF-10 goods below bring it to 1000.
        assertEquals(990L, add(WUFANGZHAI, "/developer/unused", card, 20).getLongValue("credits"));

        JSONObject credits = virtual(WUFANGZHAI, "/developer/unused", card, "JF-10", null);
        assertEquals("success", credits.getString("status"));
        assertEquals(1000L, credits.getLongValue("credits"));
        assertEquals("success", virtual(WUFANGZHAI, "/developer/unused", card, "ZQ-7", null).getString("status"));
        JSONObject again = virtual(WUFANGZHAI, "/developer/unused", card, "ZQ-7", null);
        assertEquals("fail", again.getString("status"));
        assertEquals("该会员已领取过此券", again.getString("errorMessage"));

        // an electronic card's query gives no points: the deduction done stays a success
        assertEquals(1, sub(WUFANGZHAI, "/developer/unused", "E-" + card, 30).getIntValue("code"));
        // a refused token is not kept: once the password is right again, a new one is asked for
        WuFangZhaiConfig.AppConfig account = wuFangZhaiConfig.getConfigByAppIdIfNullThrowEx(String.valueOf(WUFANGZHAI));
        // The config object is shared by the running context. The finally block puts the password
        // back so the later call and other tests see the real one.
        String password = account.getPassword();
        // Deleting the cached token forces a login with the wrong password, and the deduction call
        // is then expected to throw.
        redis.delete("wuFangZhaiToken_test-wufangzhai-client_" + account.getUsername());
        account.setPassword("not-the-password");
        try {
            assertThrows(RuntimeException.class, () -> sub(WUFANGZHAI, "/developer/unused", card, 30));
        } finally {
            account.setPassword(password);
        }
        // The failed attempt deducted nothing, so 1000 - 30 = 970.
        assertEquals(970L, sub(WUFANGZHAI, "/developer/unused", card, 30).getLongValue("credits"));
    }

    @Test
    void zhCreditsLogsEachRequestAndAFailedOrderRollsTheDeductionBack() throws Exception {
        String uid = uid();
        JSONObject deducted = sub(ZH, "/developer/unused", uid, 30);
        String order = deducted.getString("relationId");
        assertEquals(970L, deducted.getLongValue("credits"));
        // The deduct log row (type 1) holds the request number that the callback reports as bizId.
        String requestSn = DB.queryForObject("SELECT request_sn FROM zh_credits_log WHERE order_num = ? AND log_type = 1", String.class, order);
        assertEquals(requestSn, deducted.getString("bizId"));

        creditsService.notifyDeveloper(notice(ZH, order, uid, false));
        // The rollback row (type 3) points back to that request number and keeps a response where
        // isSaved is Y.
        await(() -> count("SELECT COUNT(*) FROM zh_credits_log WHERE order_num = ? AND log_type = 3 AND last_request_sn = ? AND response_info LIKE '%\"isSaved\":\"Y\"%'", order, requestSn) == 1);
        // The 30 is refunded, so 1000 + 5 = 1005.
        assertEquals(1005L, add(ZH, "/developer/unused", uid, 5).getLongValue("credits"));
    }

    @Test
    void wjrcbDeductsAndIsNotifiedInXml() throws Exception {
        // The uid has a non-ASCII prefix, and the XML must carry it as written.
        String uid = "苏州" + uid();
        JSONObject deducted = sub(WJRCB, "/wjrcb/points", uid, 30);
        assertEquals(970L, deducted.getLongValue("credits"));
        assertTrue(deducted.getString("bizId").startsWith("WJ"));
        String xml = partner("/wjrcb/points", deducted.getString("relationId")).body;
        // IdNo A9 comes from the transfer param IdType%3D1%26IdNo%3DA9, which is the
        // percent-encoded form of IdType=1&IdNo=A9.
        assertTrue(xml.contains("<_TransactionId>PointAdjust</_TransactionId>") && xml.contains("<IdNo>A9</IdNo>") && xml.contains(uid), xml);
        JSONObject refused = sub(WJRCB, "/wjrcb/points", uid, 5000);
        assertEquals("积分不足", refused.getString("errorMessage"));

        String order = deducted.getString("relationId");
        creditsService.notifyDeveloper(notice(WJRCB, order, uid, true));
        // The notice is counted as done once its notify_queue row is marked finished, and the XML
        // sent must report status S for the uid.
        await(() -> count("SELECT COUNT(*) FROM developer_app.notify_queue WHERE talrevex_order_num = ? AND finished = 1", order) == 1);
        String notice = partner("/wjrcb/notify", order).body;
        assertTrue(notice.contains("<Status>S</Status>") && notice.contains(uid), notice);
    }

    @Test
    void sinaAddsCreditsBySignedTransfer() throws Exception {
        String uid = uid();
        JSONObject added = add(SINA, "/sina/transfer", uid, 40);
        assertEquals("ok", added.getString("status"));
        assertTrue(added.getString("transfer_id").startsWith("ST"));
        // Finds the transfer request by the granted_uid param, which must carry jf as 40 and an
        // md5 sign type.
        PartnerServer.Request request = TestPartner.requests().stream().filter(r -> uid.equals(r.params.get("granted_uid"))).findFirst().orElseThrow();
        assertEquals("40", request.params.get("jf"));
        assertEquals("md5", request.params.get("sign_type"));
    }

    @Test
    void icbcElifeCouponsGoRsaEncrypted() throws Exception {
        String uid = uid();
        JSONObject granted = virtual(ICBC, "/icbcelife/coupon", uid, "COUPON1", null);
        assertEquals("success", granted.getString("status"));
        assertTrue(granted.getString("supplierBizId").startsWith("ICBC"));
        // The mobile number from extra must not show up in plain form in any recorded body.
        assertFalse(TestPartner.requests().stream().anyMatch(r -> r.path.startsWith("/icbcelife") && r.body.contains("13900001111")));
        // extra is an instance field, so this zero amount affects only the second grant in this
        // test.
        extra.put("amount", "0");
        JSONObject refused = virtual(ICBC, "/icbcelife/coupon", uid, "COUPON1", null);
        assertEquals("fail", refused.getString("status"));
        assertEquals("立减金金额或手机号错误", refused.getString("errorMessage"));
    }

    @Test
    void pinganCoinsGoWithARsaSignedTokenOnceADay() throws Exception {
        String uid = uid();
        // The goods code splits into a plan code (PLAN1) and a third part (THIRD2), which the
        // request carries as separate params.
        JSONObject granted = virtual(PINGAN, "/pingancard/coins", uid, "ACT1:PLAN1,THIRD2", null);
        assertEquals("success", granted.getString("status"));
        PartnerServer.Request request = TestPartner.requests().stream().filter(r -> uid.equals(r.params.get("openId"))).findFirst().orElseThrow();
        assertEquals("THIRD2", request.params.get("thirdPart"));
        assertEquals("PLAN1", request.params.get("planCode"));
        JSONObject again = virtual(PINGAN, "/pingancard/coins", uid, "ACT1:PLAN1,THIRD2", null);
        assertEquals("fail", again.getString("status"));
        // A second grant on the same day fails with a message containing the merchant's code
        // 950008.
        assertTrue(again.getString("errorMessage").contains("950008"));
    }

    @Test
    void spdBankCouponsGoSm4EncryptedAndSm2SignedBothWays() throws Exception {
        String order = UUID.randomUUID().toString();
        JSONObject granted = virtual(SPDBANK, "/developer/unused", uid(), "PRIZE1", order);
        assertEquals("success", granted.getString("status"));
        assertEquals("0", granted.getString("credits"));
        // Same order and prize again. The merchant reports send status 2, and the answer is fail.
        JSONObject again = virtual(SPDBANK, "/developer/unused", uid(), "PRIZE1", order);
        assertEquals("fail", again.getString("status"));
        assertEquals("发券失败，sendStatus=2", again.getString("errorMessage"));
    }

    @Test
    void unionPayPointsAndRedPacketsGoSignedToTheUsersOpenId() throws Exception {
        JSONObject openIds = new JSONObject();
        openIds.put("test-unionjidian-mini", "oid-jidian");
        openIds.put("test-unionred-mini", "oid-red");
        // Gives consumer 9301, whom every message names, an open id for each mini-program key,
        // plus a mobile number.
        DB.update("REPLACE INTO consumer_center.consumer_extra (consumer_id, json) VALUES (?, ?)",
                9301L, JSON.toJSONString(Map.of("unionOpenIds", openIds, "mobile", "13900002222")));

        String order = UUID.randomUUID().toString();
        assertEquals("success", virtual(UNION_JIDIAN, "/developer/unused", uid(), "ch_JD01_5", order).getString("status"));
        JSONObject again = virtual(UNION_JIDIAN, "/developer/unused", uid(), "ch_JD01_5", order);
        assertEquals("fail", again.getString("status"));
        assertEquals("交易流水重复，不能提交", again.getString("errorMessage"));
        JSONObject sent = JSON.parseObject(partner("/unionpay/jidian/send", order).body);
        assertEquals("oid-jidian", sent.getString("openId"));
        // The point amount sent is not the 5 taken as written from the goods code.
        assertFalse("5".equals(sent.getString("pointAt")));

        assertEquals("success", virtual(UNION_RED, "/developer/unused", uid(), "ch_RED01_8", null).getString("status"));
    }

    @Test
    void citicAndGangZhongLvRequestsGoThroughTheirOwnClients() throws Exception {
        // Both apps answer COMPLETED, and partner() fails the test if no request with the order
        // reached /echo/bank.
        for (long app : new long[]{1003, 1006}) {
            JSONObject answered = sub(app, "/echo/bank", uid(), 1);
            assertEquals("COMPLETED", answered.getString("resultType"));
            partner("/echo/bank", answered.getString("relationId"));
        }
    }

    // --- messages as the credits center sends them, and their callbacks

    /** The extra params of the virtual goods messages (ICBC reads them). */
    private final Map<String, String> extra = new HashMap<>(Map.of("customerId", "c-1", "mobile", "13900001111", "amount", "10", "couponName", "test coupon"));

    /** The credits SDK's params of a new order: in the url's query and as authParams. */
    private static Map<String, String> params(String uid, long credits) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("orderNum", UUID.randomUUID().toString());
        params.put("credits", String.valueOf(credits));
        params.put("description", "test");
        params.put("type", "exchange");
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Percent-encoded transfer data, which the WJRCB deduction reads IdNo from.
        params.put("transfer", "IdType%3D1%26IdNo%3DA9");
        return params;
    }

    /** A deduct message; its callback. */
    private JSONObject sub(long appId, String path, String uid, long credits) throws Exception {
        Map<String, String> params = params(uid, credits);
        CreditConsumeParams consume = new CreditConsumeParams();
        consume.setUid(uid);
        consume.setCredits(credits);
        SubCreditsMsgDto msg = new SubCreditsMsgDto();
        msg.setAppId(appId);
        msg.setConsumerId(9301L);
        msg.setHttpUrl(AssembleTool.assembleUrl(TestPartner.URL + path, params));
        // The deduction takes its http type as a number here, 2, while add uses the string post.
        msg.setHttpType(2);
        msg.setAuthParams(new HashMap<>(params));
        msg.setCreditConsumeParams(consume);
        msg.setRelationId(params.get("orderNum"));
        msg.setRelationType(SubCreditsType.EXCHANGE);
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("sub");
        creditsService.subCredits(msg);
        // Blocks until a callback with this relationId arrives on TOPIC.
        return callbacks.awaitMessage("relationId", params.get("orderNum"));
    }

    /** An add message; the merchant's answer as its class maps it. */
    private JSONObject add(long appId, String path, String uid, long credits) throws Exception {
        Map<String, String> params = params(uid, credits);
        AddCreditsMsgDto msg = new AddCreditsMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9301");
        msg.setRelationId(params.get("orderNum"));
        msg.setRelationType("game");
        msg.setHttpType("post");
        msg.setHttpUrl(AssembleTool.assembleUrl(TestPartner.URL + path, params));
        msg.setAuthParams(new HashMap<>(params));
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("add");
        msg.setCallbackKey(params.get("orderNum"));
        creditsService.addCredits(msg);
        JSONObject callback = callbacks.awaitMessage("relationId", params.get("orderNum"));
        assertEquals("completed", callback.getString("callbackType"));
        return JSON.parseObject(callback.getString("message"));
    }

    /** A virtual goods message for goods code params; the merchant's answer as its class maps it. */
    private JSONObject virtual(long appId, String path, String uid, String goods, String order) throws Exception {
        // Virtual goods carry no credits, and the goods code travels as params. A given order
        // reuses one orderNum across calls so a duplicate can be tested.
        Map<String, String> query = params(uid, 0);
        query.remove("credits");
        query.put("params", goods);
        if (order != null) {
            query.put("orderNum", order);
        }
        // The order id is always new, so each call waits for its own callback even when orderNum
        // repeats.
        String orderId = UUID.randomUUID().toString();
        VirtualMsgDto msg = new VirtualMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9301");
        msg.setOrderId(orderId);
        msg.setHttpUrl(AssembleTool.assembleUrl(TestPartner.URL + path, query));
        msg.setParams(extra);
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("virtual");
        creditsService.virtualExchange(msg);
        JSONObject callback = callbacks.awaitMessage("orderId", orderId);
        assertEquals("completed", callback.getString("callbackType"));
        return JSON.parseObject(callback.getString("body"));
    }

    /** The order's failed (or done) result, as the notice message brings it. */
    private static NotifyDeveloperMsg notice(long appId, String order, String uid, boolean result) {
        NotifyDeveloperMsg msg = new NotifyDeveloperMsg();
        msg.setAppId(appId);
        msg.setRelationType("order");
        msg.setRelationId(order);
        msg.setTalrevexOrderNum(order);
        msg.setDeveloperBizId("biz-" + order);
        msg.setPartnerUserId(uid);
        msg.setResult(result);
        // Only a failed notice carries an error text, and LIVAT stores it as the rollback message.
        msg.setError4developer(result ? null : "out of stock");
        msg.setTransfer("IdType%3D1%26IdNo%3DA9");
        return msg;
    }

    private static String uid() {
        // The nanosecond clock gives each test a fresh user, who starts at 1000 points.
        return "m2u" + System.nanoTime();
    }

    private static int count(String sql, Object... args) {
        return DB.queryForObject(sql, Integer.class, args);
    }

    /** The first request at the stand-in under path that carries text. */
    private static PartnerServer.Request partner(String path, String text) throws Exception {
        // The body and the params' text are joined and searched for text, and the first request
        // whose path starts with path wins.
        return TestPartner.requests().stream().filter(r -> r.path.startsWith(path) && (r.body + r.params).contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no request at " + path + " with " + text));
    }
}
