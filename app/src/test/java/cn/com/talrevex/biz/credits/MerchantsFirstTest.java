/*
 * Drives the credits service with deduct (sub), add, virtual-goods and notice messages for app ids
 * that the test properties and the app table tie to particular merchants. Each message names TOPIC
 * as its callback topic, and TestCallbacks consumes that topic so a test can wait for the matching
 * callback. Every test then checks two things: the merchant's answer as it appears in the
 * callback, and the request the partner server recorded. The recorded request is found by path and
 * by an order number or uid that is unique to the run. Balances assume each user starts at 1000,
 * so a 30 deduction shows 970, and 50 added after it shows 1020. start() must run before any test:
 * it writes app rows, clears cached tokens so they are fetched again, and opens the callback
 * consumer.
 */
package cn.com.talrevex.biz.credits;

import static cn.com.talrevex.TestCallbacks.await;
import static cn.com.talrevex.TestCallbacks.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsType;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.stub.partner.PartnerServer;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;
import cn.com.talrevex.tool.AssembleTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The merchants of the first half: deduct, add, virtual goods and notices of an app configured
 * as the merchant reach its partner in the merchant's form, and the merchant's answer lands in the callback.
 */
@SpringBootTest(properties = "custom.merchant.appIds={\"beingmate\":[901],\"hello\":[902],\"weibo\":[903]}")
@ExtendWith(OutputCaptureExtension.class)
class MerchantsFirstTest {

    /**
     * App ids that the service maps to merchants. The values 901 to 903 match the
     * custom.merchant.appIds property on the class.
     */
    private static final long BAIGUOYUAN = 1001L;
    private static final long CGB = 1002L;
    private static final long ERWEIHUO = 1005L;
    private static final long HAOXIANGNI = 1007L;
    private static final long HEBEI = 1008L;
    private static final long HONGQI = 1009L;
    private static final long HUAWEI = 1011L;
    private static final long BEINGMATE = 901L;
    private static final long HELLO = 902L;
    private static final long WEIBO = 903L;
    /**
     * The callback topic named in every message. The consumer opened in start() listens on it.
     */
    private static final String TOPIC = "TOPIC_MERCHANTS1_TEST_CALLBACK";
    private static final String URL = TestPartner.URL;

    /**
     * Works on the developer_app database, which holds the app rows and the notify_queue table.
     */
    private static final JdbcTemplate DB = new JdbcTemplate(
            new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/developer_app", "root", ""));
    private static TestCallbacks callbacks;

    @Autowired
    private CreditsService creditsService;
    @Autowired
    private StringRedisTemplate redis;

    @BeforeAll
    static void start(@Autowired DefaultMQProducer producer, @Autowired StringRedisTemplate redis,
                      @Value("${rocketmq.name-server}") String nameServer) throws Exception {
        TestPartner.ensureStarted();
        // REPLACE INTO makes each run start with known app keys and secrets, whatever earlier runs
        // left behind.
        DB.update("REPLACE INTO app (id, developer_id, app_key, secret_code) VALUES (?, 1, ?, ?)",
                BAIGUOYUAN, "test-baiguoyuan-appkey", "test-baiguoyuan-secret");
        DB.update("REPLACE INTO app (id, developer_id, app_key, secret_code) VALUES (?, 1, ?, ?)",
                ERWEIHUO, "test-credits-appkey", "test-credits-secret");
        // HONGQI also gets a notify URL at the partner, which the notice test depends on.
        DB.update("REPLACE INTO app (id, developer_id, credits_consume_notify_url, app_key, secret_code) VALUES (?, 1, ?, ?, ?)",
                HONGQI, URL + "/hongqi/notify", "test-hongqi-appkey", "test-hongqi-secret");
        // the tokens are fetched again, and cached
        redis.delete(List.of("TPS_K004_", "heBeiMobileToken_" + HEBEI, "haoXiangNiToken_test-haoxiangni-appkey_test-haoxiangni-group"));
        // The consumer group is fixed for this class, and the consumer is stopped in stop().
        callbacks = TestCallbacks.start(producer, nameServer, "CID_merchants1_test", TOPIC);
    }

    @AfterAll
    static void stop() {
        callbacks.stop();
    }

    @Test
    void baiguoyuanSignsTheActivityIdIntoEachRequestAndAWrongSecretIsRefused() throws Exception {
        String uid = uid();
        // The URL ends with an empty query, so awaitSub finds no orderNum there and keeps the
        // random relation id.
        SubCreditsMsgDto sub = sub(BAIGUOYUAN, URL + "/baiguoyuan/credits/sub?", 1, uid, 30);
        CreditConsumeParams consume = sub.getCreditConsumeParams();
        consume.setAppKey("test-baiguoyuan-appkey");
        // Sets the order number the merchant sees to the relation id, so the callback can be
        // matched by relationId.
        consume.setOrderNum(sub.getRelationId());
        sub.setAppSecret("test-baiguoyuan-secret");
        sub.setParams(Map.of("channel", "app"));
        // 1000 - 30 = 970.
        assertEquals(970L, awaitSub(sub).getLongValue("credits"));
        PartnerServer.Request request = partner("/baiguoyuan/credits/sub", sub.getRelationId());
        assertEquals("GET", request.method);
        // The partner receives activityId as exchange_ plus the order.
        assertEquals("exchange_" + sub.getRelationId(), request.params.get("activityId"));

        AddCreditsMsgDto add = add(BAIGUOYUAN, "/baiguoyuan/credits/add", signed("test-baiguoyuan-appkey", "test-baiguoyuan-secret", uid, 50));
        add.setParams(new HashMap<>(Map.of("channel", "app")));
        // The add answer arrives as a JSON string inside message. After the deduction, 970 + 50 =
        // 1020.
        assertEquals(1020L, JSON.parseObject(awaitAdd(add).getString("message")).getLongValue("credits"));

        Map<String, String> goods = signed("test-baiguoyuan-appkey", "test-baiguoyuan-secret", uid, null);
        VirtualMsgDto virtual = virtual(BAIGUOYUAN, URL + "/baiguoyuan/virtual", goods);
        virtual.setParams(new HashMap<>(Map.of("channel", "app")));
        assertEquals("success", awaitVirtual(virtual).getString("status"));
        // For virtual goods, activityId is the supplier order id that virtual() builds as sup-
        // plus the order id.
        assertEquals("sup-" + virtual.getOrderId(), partner("/baiguoyuan/virtual", virtual.getOrderId()).params.get("activityId"));

        // Same deduction but with a different secret, which the merchant is expected to refuse
        // with code 3 and its signature error message.
        SubCreditsMsgDto wrong = sub(BAIGUOYUAN, URL + "/baiguoyuan/credits/sub?", 1, uid, 30);
        wrong.getCreditConsumeParams().setAppKey("test-baiguoyuan-appkey");
        wrong.setAppSecret("not-the-secret");
        wrong.setParams(Map.of("channel", "app"));
        JSONObject refused = awaitSub(wrong);
        assertEquals(3, refused.getIntValue("code"));
        assertEquals("签名错误", refused.getString("errorMessage"));
    }

    @Test
    void weiboSendsTheUrlsParamsAsAFormPostAndCgbBanksDeductGoesThroughItsOwnClient() throws Exception {
        String uid = uid();
        // The developer params sit in the URL's query, and this merchant sends them as a form body
        // by POST.
        SubCreditsMsgDto sub = sub(WEIBO, AssembleTool.assembleUrl(URL + "/developer/credits/sub", developer(uid, 30)), 1, uid, 30);
        assertEquals(970L, awaitSub(sub).getLongValue("credits"));
        PartnerServer.Request request = partner("/developer/credits/sub", sub.getRelationId());
        assertEquals("POST", request.method);
        assertTrue(request.body.contains("orderNum=" + sub.getRelationId()));

        AddCreditsMsgDto add = add(WEIBO, "/developer/credits/add", developer(uid, 50));
        // Even though the message says get, the partner check below expects a POST.
        add.setHttpType("get");
        assertEquals(1020L, JSON.parseObject(awaitAdd(add).getString("message")).getLongValue("credits"));
        assertEquals("POST", partner("/developer/credits/add", add.getRelationId()).method);

        VirtualMsgDto virtual = virtual(WEIBO, URL + "/developer/virtual/exchange", developer(uid, null));
        assertEquals("success", awaitVirtual(virtual).getString("status"));
        assertEquals("POST", partner("/developer/virtual/exchange", virtual.getOrderId()).method);

        // CGB is handed a URL whose uid differs from the consume params' uid, and the deduction
        // still succeeds with code 1.
        SubCreditsMsgDto cgb = sub(CGB, AssembleTool.assembleUrl(URL + "/developer/credits/sub", developer(uid(), 30)), 1, uid, 30);
        assertEquals(1, awaitSub(cgb).getIntValue("code"));
    }

    @Test
    void haoXiangNiDeductsAddsAndSendsCouponsToTheMemberWithItsCachedTokenAndReportsItsRefusals() throws Exception {
        String uid = uid();
        // This URL carries no orderNum, so the relation id stays the random one from sub(). The
        // merchant's own order starts with hxn.
        JSONObject deducted = awaitSub(sub(HAOXIANGNI, URL + "/developer/credits/sub?uid=" + uid + "&credits=30", 1, uid, 30));
        assertEquals(970L, deducted.getLongValue("credits"));
        assertTrue(deducted.getString("bizId").startsWith("hxn"));
        assertTrue(partner("/haoxiangni/point/reduce", "hxn-" + uid).body.contains("\"reduceType\":3"));
        // Once the first call has been made, the token is cached in Redis. start() had deleted it.
        assertNotNull(redis.opsForValue().get("haoXiangNiToken_test-haoxiangni-appkey_test-haoxiangni-group"));

        AddCreditsMsgDto add = add(HAOXIANGNI, "/developer/credits/add", Map.of("uid", uid, "credits", "50"));
        assertEquals(1020L, JSON.parseObject(awaitAdd(add).getString("message")).getLongValue("credits"));

        Map<String, String> coupon = Map.of("uid", uid, "params", "HXN-COUPON-1");
        JSONObject sent = awaitVirtual(virtual(HAOXIANGNI, URL + "/developer/virtual/exchange", coupon));
        assertEquals("success", sent.getString("status"));
        // The coupon answer carries the balance after the add, which is 1020.
        assertEquals("1020", sent.getString("credits"));
        // The same coupon for the same uid a second time fails with the merchant's repeat-claim
        // message.
        JSONObject again = awaitVirtual(virtual(HAOXIANGNI, URL + "/developer/virtual/exchange", coupon));
        assertEquals("fail", again.getString("status"));
        assertEquals("已领取过该券", again.getString("errorMessage"));
        // a guest has no points account: the balance lookup fails, the coupon sent stays a success
        assertEquals("success", awaitVirtual(virtual(HAOXIANGNI, URL + "/developer/virtual/exchange", Map.of("uid", "guest" + uid, "params", "HXN-COUPON-1"))).getString("status"));

        // 5000 is more than the 970 or so left, so the merchant refuses with code 3.
        JSONObject refused = awaitSub(sub(HAOXIANGNI, URL + "/developer/credits/sub?uid=" + uid + "&credits=5000", 1, uid, 5000));
        assertEquals(3, refused.getIntValue("code"));
        assertEquals("积分不足", refused.getString("errorMessage"));
    }

    @Test
    void theVirtualGoodsMerchantsHeBeiMobileHelloAndBeingmateGetTheirOwnRequests(CapturedOutput output) throws Exception {
        // Builds a mobile-like uid from the clock. For example, nanoTime 123456789012 leaves
        // 56789012 and gives 13856789012.
        String mobile = "138" + (System.nanoTime() % 100000000);
        VirtualMsgDto card = virtual(HEBEI, URL + "/developer/virtual/exchange", Map.of("uid", mobile, "params", "PRIZE-1"));
        assertEquals("success", awaitVirtual(card).getString("status"));
        PartnerServer.Request sendCard = partner("/hebeimobile/gateway", card.getOrderId());
        assertEquals("PRIZE-1", sendCard.params.get("Prize_id"));
        // The send-card request carries the token that was cached in Redis under the app id.
        assertEquals(sendCard.params.get("TOKEN"), redis.opsForValue().get("heBeiMobileToken_" + HEBEI));
        // With no params there is no prize id, so the merchant answers fail with its parameter
        // error message.
        JSONObject noPrize = awaitVirtual(virtual(HEBEI, URL + "/developer/virtual/exchange", Map.of("uid", mobile)));
        assertEquals("fail", noPrize.getString("status"));
        assertEquals("参数错误", noPrize.getString("errorMessage"));
        // the token request, the send-card requests and the failed answer are logged without the password
        assertTrue(output.getAll().contains("河北移动-获取token接口"));
        // Checks the captured output for the log label that marks the token request, and checks
        // that the password from the merchant config never appears.
        assertFalse(output.getAll().contains("test-hebeimobile-password"));

        // Signed with the HELLO app's own key and secret. With no credits, the params default to
        // the goods code HLHF-1.
        Map<String, String> hlhf = signed("test-hello-appkey", "test-hello-secret", uid(), null);
        VirtualMsgDto hello = virtual(HELLO, URL + "/developer/virtual/exchange", hlhf);
        assertEquals("success", awaitVirtual(hello).getString("status"));
        assertEquals("GET", partner("/hello/virtual", hello.getOrderId()).method);
        // goods without a params value go to their own URL unchanged
        assertEquals("success", awaitVirtual(virtual(HELLO, URL + "/developer/virtual/exchange", developer(uid(), 0))).getString("status"));

        // The goods id travels in authParams and not in the URL.
        VirtualMsgDto goods = virtual(BEINGMATE, URL + "/beingmate/virtual", Map.of("uid", uid()));
        goods.setAuthParams(new HashMap<>(Map.of("goodsId", "BM-1")));
        JSONObject issued = awaitVirtual(goods);
        assertEquals("success", issued.getString("status"));
        PartnerServer.Request request = partner("/beingmate/virtual", goods.getOrderId());
        // The request is sent with a bearer token in the authorization header and a JSON body
        // whose SerialNumber is the order id.
        assertTrue(request.headers.get("authorization").startsWith("Bearer beingmate."));
        assertEquals(goods.getOrderId(), JSON.parseObject(request.body).getString("SerialNumber"));
        // There is no uid and authParams are empty, so the merchant answers with its parameter
        // error.
        VirtualMsgDto nobody = virtual(BEINGMATE, URL + "/beingmate/virtual", Map.of("goodsId", "BM-1"));
        nobody.setAuthParams(new HashMap<>());
        assertEquals("参数错误", awaitVirtual(nobody).getString("errorMessage"));
    }

    @Test
    void hongQiSendsSignedJsonWithItsCachedTokenForEachKindAndItsNoticeIsFinished() throws Exception {
        String uid = uid();
        // The secret passed here does not matter, because this merchant signs the request again
        // with its own.
        SubCreditsMsgDto sub = sub(HONGQI, AssembleTool.assembleUrl(URL + "/hongqi/credits/sub", signed("test-hongqi-appkey", "whatever", uid, 30)), 1, uid, 30);
        assertEquals(970L, awaitSub(sub).getLongValue("credits"));
        PartnerServer.Request request = partner("/hongqi/credits/sub", sub.getRelationId());
        assertEquals("test-hongqi-tactics", JSON.parseObject(request.body).getString("tacticsCode"));
        // The authorization header is the token cached under TPS_K004_, which start() cleared.
        assertEquals(request.headers.get("authorization"), redis.opsForValue().get("TPS_K004_"));

        AddCreditsMsgDto add = add(HONGQI, "/hongqi/credits/add", signed("test-hongqi-appkey", "whatever", uid, 50));
        assertEquals(1020L, JSON.parseObject(awaitAdd(add).getString("message")).getLongValue("credits"));

        Map<String, String> goods = new HashMap<>(signed("test-hongqi-appkey", "whatever", uid, null));
        goods.put("params", "VC100");
        assertEquals("success", awaitVirtual(virtual(HONGQI, URL + "/hongqi/virtual", goods)).getString("status"));
        JSONObject refused = awaitSub(sub(HONGQI, AssembleTool.assembleUrl(URL + "/hongqi/credits/sub", signed("test-hongqi-appkey", "whatever", uid, 5000)), 1, uid, 5000));
        assertEquals("积分不足", refused.getString("errorMessage"));

        // A successful exchange notice for a fresh order. It has to end as a finished row in
        // notify_queue and a JSON body at /hongqi/notify that carries the uid.
        String order = UUID.randomUUID().toString();
        NotifyDeveloperMsg notice = new NotifyDeveloperMsg();
        notice.setAppId(HONGQI);
        notice.setTalrevexOrderNum(order);
        notice.setRelationId(order);
        notice.setRelationType("exchange");
        notice.setPartnerUserId(uid);
        notice.setResult(true);
        creditsService.notifyDeveloper(notice);
        await(() -> DB.queryForObject("SELECT COUNT(*) FROM notify_queue WHERE talrevex_order_num = ? AND finished = 1", Integer.class, order) == 1);
        assertEquals(uid, JSON.parseObject(partner("/hongqi/notify", order).body).getString("uid"));
    }

    @Test
    void erweihuosAddCallbackCarriesTheBalanceQueriedAfterTheAdd() throws Exception {
        String uid = uid();
        // 1000 + 50 = 1050. The balance comes from a query sent after the add.
        JSONObject result = JSON.parseObject(awaitAdd(add(ERWEIHUO, "/erweihuo/credits/add", developer(uid, 50))).getString("message"));
        assertEquals("ok", result.getString("status"));
        assertEquals(1050L, result.getLongValue("credits"));
        // The balance query names the uid and sends the credits app key.
        assertEquals("test-credits-appkey", partner("/erweihuo/credits/query", uid).params.get("appKey"));
    }

    @Test
    void huaweiSignsDeductAndAddAndGivesCreditsAndCouponsOnceAsVirtualGoods() throws Exception {
        String uid = uid();
        // Deduct and add share one query. Only the credits value is appended to it.
        String query = "?uid=" + uid + "&timestamp=" + System.currentTimeMillis() + "&credits=";
        // Code 1 means the deduction succeeded. The partner request checked below must carry the
        // consume act code and a device password header.
        assertEquals(1, awaitSub(sub(HUAWEI, URL + "/huawei/credits" + query + 30, 1, uid, 30)).getIntValue("code"));
        PartnerServer.Request request = partner("/huawei/credits", uid);
        assertEquals("test-huawei-act-consume", JSON.parseObject(request.body).getString("actCode"));
        assertNotNull(request.headers.get("vmalldevicepassword"));

        // The add params are empty, so add() uses a new order number and authParams are empty.
        AddCreditsMsgDto add = add(HUAWEI, "/huawei/credits" + query + 50, Map.of());
        assertEquals("ok", JSON.parseObject(awaitAdd(add).getString("message")).getString("status"));

        assertEquals("success", awaitVirtual(virtual(HUAWEI, URL + "/huawei/virtual", Map.of("uid", uid, "params", "credits-100"))).getString("status"));
        // The goods code credits-100 becomes a pointValue of 100 in the add request.
        assertTrue(partner("/huawei/virtual/credits/add", uid).body.contains("\"pointValue\":\"100\""));
        // A coupon batch code. Sending it twice to the same uid fails on the second try.
        Map<String, String> batch = Map.of("uid", uid, "params", "COUPONBATCH-act1,batch1");
        assertEquals("success", awaitVirtual(virtual(HUAWEI, URL + "/huawei/virtual", batch)).getString("status"));
        JSONObject again = awaitVirtual(virtual(HUAWEI, URL + "/huawei/virtual", batch));
        assertEquals("fail", again.getString("status"));
        assertEquals("已领取过该券", again.getString("errorMessage"));

        // 1000 - 30 + 50 + 100 left
        JSONObject refused = awaitSub(sub(HUAWEI, URL + "/huawei/credits" + query + 1121, 1, uid, 1121));
        // 1121 is one more than the balance of 1120, so the deduction is refused with code 3.
        assertEquals(3, refused.getIntValue("code"));
        assertEquals("积分不足", refused.getString("errorMessage"));
    }

    /**
     * Builds a deduct message. Its relation id is a new UUID, which awaitSub may replace with the
     * URL's orderNum.
     */
    private static SubCreditsMsgDto sub(long appId, String url, int httpType, String uid, long credits) {
        CreditConsumeParams consume = new CreditConsumeParams();
        consume.setUid(uid);
        consume.setCredits(credits);
        SubCreditsMsgDto msg = new SubCreditsMsgDto();
        msg.setAppId(appId);
        msg.setConsumerId(9001L);
        msg.setHttpUrl(url);
        msg.setHttpType(httpType);
        msg.setCreditConsumeParams(consume);
        msg.setRelationId(UUID.randomUUID().toString());
        msg.setRelationType(SubCreditsType.EXCHANGE);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("sub");
        return msg;
    }

    /** url: the path (and query) at the partner; the query carries the params with the order number. */
    private static AddCreditsMsgDto add(long appId, String url, Map<String, String> params) {
        // The new UUID becomes the relation id and the callback key unless params already hold an
        // orderNum.
        String order = UUID.randomUUID().toString();
        Map<String, String> query = new HashMap<>(params);
        // putIfAbsent keeps a signed orderNum, because replacing it would break the signature.
        query.putIfAbsent("orderNum", order);
        AddCreditsMsgDto msg = new AddCreditsMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9001");
        msg.setRelationId(order);
        msg.setRelationType("game");
        msg.setHttpType("post");
        msg.setHttpUrl(AssembleTool.assembleUrl(URL + url, query));
        // authParams holds the params without the added orderNum.
        msg.setAuthParams(new HashMap<>(params));
        msg.setTimestamp(System.currentTimeMillis());
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("add");
        msg.setCallbackKey(order);
        return msg;
    }

    private static VirtualMsgDto virtual(long appId, String url, Map<String, String> params) {
        // As in add(), an orderNum from params wins over the new UUID, and it becomes the order id
        // as well.
        String order = UUID.randomUUID().toString();
        Map<String, String> query = new HashMap<>(params);
        query.putIfAbsent("orderNum", order);
        VirtualMsgDto msg = new VirtualMsgDto();
        msg.setAppId(String.valueOf(appId));
        msg.setConsumerId("9001");
        msg.setOrderId(query.get("orderNum"));
        // The supplier order id is sup- plus the order id, which the BAIGUOYUAN test reads back as
        // activityId.
        msg.setSupplierOrderId("sup-" + query.get("orderNum"));
        msg.setHttpUrl(AssembleTool.assembleUrl(url, query));
        msg.setCallbackTopic(TOPIC);
        msg.setCallbackTag("virtual");
        return msg;
    }

    /** The credits SDK's params of the stand-in developer's app (CreditsEndpoints), signed. */
    private static Map<String, String> developer(String uid, Integer credits) {
        // The app key and secret match the ERWEIHUO row written in start().
        return signed("test-credits-appkey", "test-credits-secret", uid, credits);
    }

    /** The credits SDK's params with a new order number, signed with secret; a merchant that signs again ignores it. */
    private static Map<String, String> signed(String appKey, String secret, String uid, Integer credits) {
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("uid", uid);
        params.put("orderNum", UUID.randomUUID().toString());
        // With a credits value the params describe a deduction or add. Without one they carry the
        // goods code HLHF-1.
        if (credits != null) {
            params.put("credits", String.valueOf(credits));
        } else {
            params.put("params", "HLHF-1");
        }
        // The secret goes into the map only while the sign is computed, and is then removed so it
        // does not travel with the params.
        params.put("appSecret", secret);
        params.put("sign", SignTool.sign(params));
        params.remove("appSecret");
        return params;
    }

    private JSONObject awaitSub(SubCreditsMsgDto msg) throws Exception {
        // the partner's order is the one in the URL, the callback's the message's relation id
        String order = AssembleTool.getUrlParams(msg.getHttpUrl().substring(msg.getHttpUrl().indexOf('?') + 1)).get("orderNum");
        if (order != null) {
            msg.setRelationId(order);
        }
        creditsService.subCredits(msg);
        // Requiring resultType keeps this waiter to deduct callbacks for that relation id.
        return callbacks.awaitMessage(m -> msg.getRelationId().equals(m.getString("relationId")) && m.containsKey("resultType"));
    }

    private JSONObject awaitAdd(AddCreditsMsgDto msg) throws Exception {
        // Aligns the relation id with the orderNum in the query, which may be a signed one and not
        // the UUID set in add().
        msg.setRelationId(AssembleTool.getUrlParams(msg.getHttpUrl().substring(msg.getHttpUrl().indexOf('?') + 1)).get("orderNum"));
        creditsService.addCredits(msg);
        // Add callbacks are told apart by callbackType.
        return callbacks.awaitMessage(m -> msg.getRelationId().equals(m.getString("relationId")) && m.containsKey("callbackType"));
    }

    /** The merchant's answer as the callback carries it. */
    private JSONObject awaitVirtual(VirtualMsgDto msg) throws Exception {
        creditsService.virtualExchange(msg);
        // The callback must be completed, and its body field holds the merchant's answer as JSON.
        JSONObject result = callbacks.awaitMessage(m -> msg.getOrderId().equals(m.getString("orderId")));
        assertEquals("completed", result.getString("callbackType"));
        return JSON.parseObject(result.getString("body"));
    }

    /** The request that reached path with mark in its params or body. */
    private static PartnerServer.Request partner(String path, String mark) throws Exception {
        // Matches on the exact path, and on mark among the param values or anywhere in the body.
        List<PartnerServer.Request> found = TestPartner.requests().stream()
                .filter(r -> r.path.equals(path) && (r.params.containsValue(mark) || r.body.contains(mark))).collect(Collectors.toList());
        // Exactly one match is required, so the mark has to be unique to this run, as the uids and
        // UUIDs used here are.
        assertEquals(1, found.size(), path + " " + mark);
        return found.get(0);
    }
}
