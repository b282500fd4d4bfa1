/*
 * Spring Boot integration tests on a random port for the virtual-goods paths: direct-charge
 * messages pushed into the broker listener, the re-query job run over supplier order rows saved
 * through processOrderService, and POSTs to the virtual-currency RPC endpoint. Before any test, an
 * app row is written with REPLACE, and one shared subscriber is started on the virtual notify
 * topic and on the two test callback topics. Each test then waits, for up to 45 seconds, for its
 * result on the broker and, where needed, for the request recorded by the partner server. Fresh
 * UUID order numbers keep the tests apart, because the subscriber and the recorded requests are
 * shared.
 */
package cn.com.talrevex.service.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.constant.nongzonghang.FuLuConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;
import cn.com.talrevex.dto.fulu.FuLuBaseReq;
import cn.com.talrevex.dto.fulu.req.OrderDirectAddReq;
import cn.com.talrevex.mq.RocketMQTopicConstant;
import cn.com.talrevex.mq.RocketMqTopicManager;
import cn.com.talrevex.service.virtualsupplierprocess.VirtualSupplierProcessOrderService;
import cn.com.talrevex.service.virtualsupplierprocess.VirtualSupplierProcessingOrderRepeatQueryJob;
import cn.com.talrevex.stub.partner.PartnerServer;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.fulu.FuLuUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.elasticjob.lite.api.ShardingContext;

import java.nio.charset.StandardCharsets;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The virtual jobs: a direct-charge message to its supplier, the re-query of processing FuLu orders and
 * the RPC deduction of virtual currency at the developer, each ending with its result on the broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "nongzonghang.appIds=1017,552")
class VirtualJobsTest {

    /**
     * APP is the app row written in start; FULU_APP is listed in nongzonghang.appIds in the test
     * properties.
     */
    private static final long APP = 550L;
    private static final long FULU_APP = 552L;
    /**
     * The RPC test passes this topic as its callback topic, and the re-query rows name the MQ
     * topic in their mqInfo; the subscriber listens on both.
     */
    private static final String RPC_CALLBACK_TOPIC = "TOPIC_VIRTUAL_TEST_RPC_CALLBACK";
    private static final String MQ_CALLBACK_TOPIC = "TOPIC_VIRTUAL_TEST_MQ_CALLBACK";

    /**
     * The connection's default schema is developer_app, so the unqualified app table in start
     * resolves there.
     */
    private static final JdbcTemplate DB = new JdbcTemplate(
            new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/developer_app", "root", ""));
    private static TestCallbacks callbacks;

    @Autowired
    @Qualifier("bootRocketMqMessageListener")
    private MessageListenerConcurrently listener;
    @Autowired
    private RocketMQTopicConstant topics;
    /**
     * The re-query job is run by hand with a single shard, so one call covers every saved row.
     */
    @Autowired
    private VirtualSupplierProcessingOrderRepeatQueryJob repeatQueryJob;
    @Autowired
    private VirtualSupplierProcessOrderService processOrderService;
    /**
     * This config supplies the supplier URL, the system secret and the base request fields used by
     * placeFuLuOrder and the saved rows.
     */
    @Autowired
    private FuLuConfig fuLuConfig;
    /**
     * Bound to the random server port, so relative paths reach this running application.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * REPLACE overwrites the app row when the tests run again, so the key and secret always match
     * the ones used for signing.
     */
    @BeforeAll
    static void start(@Autowired RocketMqTopicManager topics, @Autowired DefaultMQProducer producer,
                      @Value("${rocketmq.name-server}") String nameServer) throws Exception {
        TestPartner.ensureStarted();
        // subject 1 is the app's contract subject, whose Huazhu account the settings name
        DB.update("REPLACE INTO app (id, developer_id, app_key, secret_code, subject) VALUES (?, 1, ?, ?, 1)",
                APP, "test-virtual-appkey", "test-virtual-secret");
        // The notify topic comes from the program's topic manager, so direct-charge results are
        // read where the program publishes them.
        callbacks = TestCallbacks.start(producer, nameServer, "CID_virtual_test",
                topics.getTalrevexVirtualNotifyTopic(), RPC_CALLBACK_TOPIC, MQ_CALLBACK_TOPIC);
    }

    @AfterAll
    static void stop() {
        callbacks.stop();
    }

    /**
     * Both messages are sent before either result is awaited, so the two suppliers are handled in
     * parallel within the wait.
     */
    @Test
    void directChargeMessagesReachEachSupplierAndTheirResultsComeBackOnTheCallbackTopic(@Autowired RocketMqTopicManager topics) throws Exception {
        String bilibiliOrder = UUID.randomUUID().toString();
        String huazhuOrder = UUID.randomUUID().toString();
        directCharge("bilibili", bilibiliOrder, "13800000550");
        directCharge("huazhu", huazhuOrder, "13800000550");

        JSONObject bilibili = callbacks.awaitMessage(45000, m -> bilibiliOrder.equals(m.getString("orderId")));
        assertEquals(topics.getTalrevexVirtualNotifyTopic(), bilibili.getString("_topic"));
        assertEquals("talrevex-virtual", bilibili.getString("_tags"));
        assertEquals("completed", bilibili.getString("callbackType"));
        // The first supplier answers with status process and no consumer message, while the second
        // answers with success.
        assertEquals("process", JSON.parseObject(bilibili.getString("body")).getString("status"));
        assertNull(bilibili.getString("error4Consumer"));

        JSONObject huazhu = callbacks.awaitMessage(45000, m -> huazhuOrder.equals(m.getString("orderId")));
        assertEquals("completed", huazhu.getString("callbackType"));
        assertEquals("success", JSON.parseObject(huazhu.getString("body")).getString("status"));
        // The second supplier's card-register request must carry the activityid header taken from
        // the settings.
        PartnerServer.Request card = awaitRequest("/huazhu/api/BD/receiveCardRegister", huazhuOrder);
        assertEquals("test-huazhu-activity", card.headers.get("activityid"));
    }

    /**
     * Each refused charge must end as a failed callback; for the first supplier it also carries
     * the consumer message checked here.
     */
    @Test
    void aChargeTheSupplierCannotTakeEndsAsAFailedResultWithTheConsumersMessage(@Autowired ConfigurableEnvironment environment,
                                                                              @Autowired RefreshScope refreshScope) throws Exception {
        String noPhone = UUID.randomUUID().toString();
        directCharge("bilibili", noPhone, "");
        JSONObject failed = callbacks.awaitMessage(45000, m -> noPhone.equals(m.getString("orderId")));
        assertEquals("failed", failed.getString("callbackType"));
        assertEquals("出了点小问题，请重新下单", failed.getString("error4Consumer"));

        String badPhone = UUID.randomUUID().toString();
        // This account is one the second supplier refuses, so only the failed callbackType is
        // checked.
        directCharge("huazhu", badPhone, "23800000550");
        assertEquals("failed", callbacks.awaitMessage(45000, m -> badPhone.equals(m.getString("orderId"))).getString("callbackType"));

        // the supplier's address answers a page that is no reply of its own
        String unreadable = UUID.randomUUID().toString();
        // Adding the property source first gives its URL precedence, and refreshing the
        // refresh-scoped config bean makes the program read it.
        environment.getPropertySources().addFirst(new MapPropertySource("bilibili-gone",
                Map.of("bilibili.submitOrderUrl", TestPartner.URL + "/bilibili/gone")));
        refreshScope.refresh("biliBiliConfig");
        try {
            directCharge("bilibili", unreadable, "13800000550");
        } finally {
            environment.getPropertySources().remove("bilibili-gone");
            refreshScope.refresh("biliBiliConfig");
        }
        JSONObject notRead = callbacks.awaitMessage(45000, m -> unreadable.equals(m.getString("orderId")));
        assertEquals("failed", notRead.getString("callbackType"));
        assertEquals("出了点小问题，请重新下单", notRead.getString("error4Consumer"));
    }

    @Test
    void aProcessingFuLuOrderIsQueriedAgainAndItsResultPublished() throws Exception {
        String orderNum = UUID.randomUUID().toString();
        // The order is placed at the supplier first, so the re-query finds it there.
        placeFuLuOrder(orderNum);
        VirtualSupplierProcessingOrderLogEntity row = new VirtualSupplierProcessingOrderLogEntity();
        row.setAppId(FULU_APP);
        row.setConsumerId(55201L);
        row.setOrderId(System.nanoTime());
        row.setOrderNum(orderNum);
        row.setSupplierOrderId(System.nanoTime());
        row.setSupplierName("fulu");
        row.setHttpUrl(fuLuConfig.getUrl());
        // mqInfo names the callback topic, tag and message key that the job publishes the result
        // with.
        row.setMqInfo("{\"mqCallbackTopic\":\"" + MQ_CALLBACK_TOPIC + "\",\"mqTag\":\"fulu\",\"mqMsgKey\":\"" + orderNum + "\"}");
        processOrderService.initSave(row);
        // a success whose result cannot be sent (the row names no callback topic) keeps its row for the next query
        String unsent = UUID.randomUUID().toString();
        placeFuLuOrder(unsent);
        // This row has no mqInfo, so its successful result has no topic to go to.
        VirtualSupplierProcessingOrderLogEntity noTopic = new VirtualSupplierProcessingOrderLogEntity();
        noTopic.setAppId(FULU_APP);
        noTopic.setOrderId(System.nanoTime());
        noTopic.setOrderNum(unsent);
        noTopic.setSupplierName("fulu");
        processOrderService.initSave(noTopic);

        repeatQueryJob.execute(new ShardingContext("virtualSupplierProcessingOrderRepeatQueryJob", 1, 0));

        // The result carries the row's numeric orderId as a string, so the match converts it.
        JSONObject result = callbacks.awaitMessage(45000, m -> String.valueOf(row.getOrderId()).equals(m.getString("orderId")));
        assertEquals(MQ_CALLBACK_TOPIC, result.getString("_topic"));
        assertEquals("completed", result.getString("callbackType"));
        JSONObject body = JSON.parseObject(result.getString("body"));
        assertEquals("success", body.getString("status"));
        // supplierBizId must consist of digits only.
        assertTrue(body.getString("supplierBizId").matches("\\d+"));
        // the finished order's row is deleted
        TestCallbacks.await(10000, () -> processOrderService.getById(row.getId()) == null);
        // Returning true for a missing row ends the wait at once, so the assertNotNull right after
        // fails quickly instead of waiting out the timeout; a kept row must show at least one
        // query and process status 0.
        TestCallbacks.await(10000, () -> {
            VirtualSupplierProcessingOrderLogEntity kept = processOrderService.getById(noTopic.getId());
            return kept == null || kept.getHasQueryTimes() > 0 && kept.getProcessStatus() == 0;
        });
        assertNotNull(processOrderService.getById(noTopic.getId()));
        // The kept row is deleted by hand, since the job would otherwise keep querying it in later
        // runs.
        processOrderService.deleteById(noTopic.getId());
    }

    @Test
    void subVirtualCurrencyThroughTheRpcReachesTheDeveloperAndItsResultComesBack() throws Exception {
        String orderNum = UUID.randomUUID().toString();
        // The endpoint takes its arguments as a JSON list: the message, the callback topic, the
        // tag and the message key.
        ResponseEntity<String> reply = rest.postForEntity("/RemoteVirtualCurrencyService/submitSubVirtualCurrency",
                List.of(virtualCurrency(orderNum, RPC_CALLBACK_TOPIC), RPC_CALLBACK_TOPIC, "virtual", orderNum), String.class);
        assertEquals(200, reply.getStatusCodeValue(), reply.getBody());

        // The developer's request is awaited before the callback, which proves the deduction
        // reached the developer.
        awaitRequest("/developer/virtualCurrency/sub", orderNum);
        JSONObject result = callbacks.awaitMessage(45000, m -> orderNum.equals(m.getString("relationId")));
        assertEquals("completed", result.getString("callbackType"));
        JSONObject body = JSON.parseObject(result.getString("message"));
        assertEquals("ok", body.getString("status"));
        assertEquals(String.valueOf(APP), result.getString("appId"));
    }

    @Test
    void anRpcRequestWithoutCallbackTopicIsRefusedBeforeAnyCall() throws Exception {
        String orderNum = UUID.randomUUID().toString();
        // An empty callback topic must make the endpoint answer 500 with its topic error text.
        ResponseEntity<String> reply = rest.postForEntity("/RemoteVirtualCurrencyService/submitSubVirtualCurrency",
                List.of(virtualCurrency(orderNum, RPC_CALLBACK_TOPIC), "", "virtual", orderNum), String.class);
        assertEquals(500, reply.getStatusCodeValue());
        assertTrue(reply.getBody().contains("订阅Topic不能为空"), reply.getBody());
        // The half-second sleep gives a stray call time to be recorded before checking that the
        // developer received no request for this order.
        Thread.sleep(500);
        assertTrue(TestPartner.requests().stream().noneMatch(r -> orderNum.equals(r.params.get("orderNum"))));
    }

    /** A direct-charge message handed to the program's listener. */
    private void directCharge(String supplier, String orderId, String account) {
        // An empty account reaches the supplier unchanged, which the failure test relies on.
        Map<String, String> params = new HashMap<>();
        params.put("uid", "u550");
        params.put("orderNum", orderId);
        params.put("account", account);
        params.put("bizParams", "vip-month");
        JSONObject request = new JSONObject();
        request.put("orderId", orderId);
        request.put("supplierOrderId", "s-" + orderId);
        request.put("supplierName", supplier);
        request.put("appId", String.valueOf(APP));
        request.put("consumerId", "55001");
        request.put("params", params);
        // The JSON is sent as UTF-8 bytes on the direct-charge topic, and the listener must
        // acknowledge it even when the charge later fails.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, listener.consumeMessage(List.of(TestCallbacks.message(
                topics.getTalrevexDirectChargeVirtualTopic(), request.toJSONString().getBytes(StandardCharsets.UTF_8))), null));
    }

    /** The developer's deduction URL, signed as the caller of the RPC signs it. */
    private static JSONObject virtualCurrency(String orderNum, String topic) {
        // The secret is present only while signing and is removed afterwards, so neither the URL
        // nor authParams carry it.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", "test-virtual-appkey");
        params.put("uid", "u550");
        params.put("credits", "10");
        params.put("orderNum", orderNum);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("appSecret", "test-virtual-secret");
        params.put("sign", SignTool.sign(params));
        params.remove("appSecret");
        JSONObject message = new JSONObject();
        message.put("appId", String.valueOf(APP));
        message.put("consumerId", "55001");
        message.put("relationId", orderNum);
        message.put("relationType", "virtualCurrency");
        message.put("httpUrl", AssembleTool.assembleUrl(TestPartner.URL + "/developer/virtualCurrency/sub", params));
        message.put("authParams", params);
        return message;
    }

    /** FuLu took the order earlier: it is placed at the stand-in as the ordering side places it. */
    private void placeFuLuOrder(String orderNum) throws Exception {
        // The request body is the order JSON placed in bizContent, and the signature covers the
        // whole base request using the system secret.
        OrderDirectAddReq add = new OrderDirectAddReq();
        add.setProductId(10000L);
        add.setCustomerOrderNo(orderNum);
        add.setChargeAccount("13800000552");
        add.setBuyNum(1);
        FuLuBaseReq request = new FuLuBaseReq(fuLuConfig, "fulu.order.direct.add");
        request.setBizContent(FuLuUtils.toJSON(add));
        request.setSign(FuLuUtils.sign(fuLuConfig.getSysSecret(), request));
        // A new TestRestTemplate is used because the supplier URL is absolute and is not this
        // application's port; code 0 means the order was accepted.
        String answer = new TestRestTemplate().postForObject(fuLuConfig.getUrl(), FuLuUtils.toJSON(request), String.class);
        assertEquals(0, JSON.parseObject(answer).getIntValue("code"), answer);
    }

    /**
     * Polls every 200 ms for up to 20 seconds for a request on the exact path whose body or params
     * contain the text; fail throws, and its generic return type lets the method return it.
     */
    private static PartnerServer.Request awaitRequest(String path, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (PartnerServer.Request request : TestPartner.requests()) {
                if (path.equals(request.path) && (request.body + request.params).contains(text)) {
                    return request;
                }
            }
            Thread.sleep(200);
        }
        return fail("no request at " + path);
    }
}
