/*
 * Covers more RPC endpoints, called as their clients call them through MockMvc, with TestPartner
 * answering for the remote parties and recording each request for partnerCalls. The areas are
 * reconciliation records, the order of credit responses and their records, the cmb machine relay,
 * tailong tokens and signs, mingyu user lookup, newmng token caching and refresh, and wxpay
 * pass-through. Tests that count token fetches clear the Redis keys and TestPartner's log first,
 * so a token cached by another run cannot change the counts, and clear the keys again at the end.
 */
package cn.com.talrevex.remoteimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.com.talrevex.TestPartner;
import cn.com.talrevex.constant.TailongBankConfig;
import cn.com.talrevex.dao.custom.ReconciliationRecordDao;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The rpc endpoints, called as their clients call them: POST /<Interface>/<method> with a JSON array of the
 * arguments. App 600 is a reconciliation app here, 601 is not.
 */
@SpringBootTest(properties = "reconciliation.appIds=2004,600")
@AutoConfigureMockMvc
class RemoteServicesTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ReconciliationRecordDao reconciliationRecordDao;
    /**
     * Used to reach reconciliationBizService by bean name, so that its methods can be invoked
     * through reflection.
     */
    @Autowired
    private ApplicationContext context;
    @Autowired
    private StringRedisTemplate redis;
    /**
     * Supplies the Redis key under which the tailong access token is cached.
     */
    @Autowired
    private TailongBankConfig tailongBankConfig;

    @BeforeAll
    static void partner() {
        TestPartner.ensureStarted();
    }

    /**
     * Returns the response without checking its status, for the calls that are expected to fail
     * with 500.
     */
    private MockHttpServletResponse call(String path, Object... args) throws Exception {
        return mockMvc.perform(post("/" + path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(args)))
                .andReturn().getResponse();
    }

    private String result(String path, Object... args) throws Exception {
        MockHttpServletResponse response = call(path, args);
        assertEquals(200, response.getStatus(), response.getContentAsString());
        // Requires 200 and parses the body as a JSON string, so a JSON null answer becomes a Java
        // null for assertNull.
        return JSON.parseObject(response.getContentAsString(StandardCharsets.UTF_8), String.class);
    }

    private static String partnerPost(String path, String body) throws Exception {
        // Posts the body unchanged to TestPartner, outside the app, with a new HttpClient for each
        // call.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestPartner.URL + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long partnerCalls(String path) throws Exception {
        // Counts recorded requests whose path matches exactly; the token tests call
        // TestPartner.clear() first so only their own calls count.
        return TestPartner.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    private List<ReconciliationRecordDto> records(long appId, String orderNum) {
        return reconciliationRecordDao.findByUidOrderNum(null, appId, orderNum, 10, null, null);
    }

    @Test
    void mallExchangeIsRecordedAndItsStatusUpdated() throws Exception {
        String orderNum = "rpc-" + UUID.randomUUID();
        ReconciliationRecordDto dto = new ReconciliationRecordDto();
        dto.setAppId(600L);
        dto.setOrderNum(orderNum);
        dto.setPartnerUserId("u600");
        dto.setLogType(1);
        dto.setCredits(100L);
        // App 600 is in reconciliation.appIds, so the exchange is stored with its 100 credits.
        assertEquals(200, call("RemoteReconcileService/mallExchangeNotify", dto).getStatus());
        assertEquals(100L, records(600, orderNum).get(0).getCredits());

        ReconciliationRecordDto status = new ReconciliationRecordDto();
        status.setAppId(600L);
        status.setOrderNum(orderNum);
        status.setResponseStatus(1);
        // The update answers "1" when a record was changed and "0" for an order that has none.
        assertEquals("1", result("RemoteReconcileService/updateMallOrderStatus", status));
        assertEquals(1, records(600, orderNum).get(0).getResponseStatus());
        status.setOrderNum(orderNum + "-unknown");
        assertEquals("0", result("RemoteReconcileService/updateMallOrderStatus", status));

        // an app outside the reconciliation list keeps no record
        dto.setAppId(601L);
        assertEquals(200, call("RemoteReconcileService/mallExchangeNotify", dto).getStatus());
        assertTrue(records(601, orderNum).isEmpty());
    }

    @Test
    void creditsResponseArrivingBeforeItsRecordIsRetriedUntilTheRecordIsSaved() throws Exception {
        String orderNum = "rpc-" + UUID.randomUUID();
        CreditsMessageDto message = new CreditsMessageDto();
        message.setAppId("600");
        message.setHttpType("post");
        message.setRelationId("relation-" + orderNum);
        message.setAuthParams(Map.of("uid", "u600", "credits", "5", "orderNum", orderNum));
        // biz/credits/ReconciliationBizService, by name
        Object reconciliationBizService = context.getBean("reconciliationBizService");
        // The credits response is handed over before any record exists. After 300 ms still no
        // record may be there, which shows the response alone never creates one.
        ReflectionTestUtils.invokeMethod(reconciliationBizService, "updateCreditsRsp", message, "{\"status\":\"ok\"}", true);
        TimeUnit.MILLISECONDS.sleep(300);
        assertTrue(records(600, orderNum).isEmpty());
        // Saving the record only now lets the test see the earlier response applied later: the
        // loop polls for up to 8 seconds until responseStatus is set.
        ReflectionTestUtils.invokeMethod(reconciliationBizService, "saveAddCreditsMsg", message);

        long deadline = System.currentTimeMillis() + 8000;
        List<ReconciliationRecordDto> found = records(600, orderNum);
        while ((found.isEmpty() || found.get(0).getResponseStatus() == null) && System.currentTimeMillis() < deadline) {
            TimeUnit.MILLISECONDS.sleep(200);
            found = records(600, orderNum);
        }
        // Log type 2 and credits 5 come from the saved message, whose authParams carry credits
        // "5", while responseStatus 1 comes from the response handed over first.
        assertEquals(2, found.get(0).getLogType());
        assertEquals(5L, found.get(0).getCredits());
        assertEquals(1, found.get(0).getResponseStatus());
    }

    @Test
    void cmbMachineRequestIsSentToTheGivenMachine() throws Exception {
        // The machine is TestPartner's host:port, and the endpoint is given that address with the
        // /cmb/machine path.
        String machine = URI.create(TestPartner.URL).getAuthority();
        String data = "{\"request\":{\"head\":{\"funcode\":\"NTQRYSTN\",\"reqid\":\"600-1\",\"userid\":\"u600\"},\"body\":{\"acct\":\"600\"}}}";
        JSONObject answer = JSON.parseObject(result("RemoteCmbMachineService/sendCmbMachineRequest", machine + "/cmb/machine", data))
                .getJSONObject("response");
        assertEquals("SUC0000", answer.getJSONObject("head").getString("resultcode"));
        assertEquals("600-1", answer.getJSONObject("head").getString("reqid"));
        assertEquals("600", answer.getJSONObject("body").getString("acct"));

        // A blank machine address of one space yields null without any request.
        assertNull(result("RemoteCmbMachineService/sendCmbMachineRequest", " ", data));
        // Port 1 on the same host refuses the connection, which comes back as a 500 whose body
        // names BizException.
        MockHttpServletResponse down = call("RemoteCmbMachineService/sendCmbMachineRequest", URI.create(TestPartner.URL).getHost() + ":1", data);
        assertEquals(500, down.getStatus());
        assertTrue(down.getContentAsString(StandardCharsets.UTF_8).contains("BizException"));
    }

    @Test
    void tailongServiceIsCalledWithTheCachedTokenAndItsAnswerDecrypted() throws Exception {
        // Deleting the cached token makes the first call fetch one.
        redis.delete(tailongBankConfig.getAccessTokenRedisKey());
        TestPartner.clear();
        for (int i = 0; i < 2; i++) {
            JSONObject answer = JSON.parseObject(result("RemoteTaiLongService/getCustomVirtualResult",
                    Map.of("custNo", "600"), Map.of("channel", "talrevex"), "mmsTaskGrant"));
            assertEquals("mmsTaskGrant", answer.getJSONObject("head").getString("serviceId"));
            assertEquals("talrevex", answer.getJSONObject("head").getString("channel"));
            assertEquals("600", answer.getJSONObject("body").getString("custNo"));
        }
        // Two calls made a single approveDev request, so the second used the token cached in
        // Redis.
        assertEquals(1, partnerCalls("/tailong/approveDev"));

        // a token the bank no longer knows: the bank refuses, the caller gets null
        redis.opsForValue().set(tailongBankConfig.getAccessTokenRedisKey(), "stale", 60, TimeUnit.SECONDS);
        assertNull(result("RemoteTaiLongService/getCustomVirtualResult", Map.of("custNo", "600"), Map.of(), "mmsTaskGrant"));
        redis.delete(tailongBankConfig.getAccessTokenRedisKey());
    }

    @Test
    void tailongMessageIsDecryptedOnlyWhenItsSignHolds() throws Exception {
        // TestPartner's /tailong/_push turns the plain JSON into a signed message, the same form
        // the endpoint receives.
        String message = partnerPost("/tailong/_push", "{\"projectId\":\"P600\"}");
        JSONObject opened = JSON.parseObject(result("RemoteTaiLongService/getProjectId", message));
        assertEquals("P600", opened.getJSONObject("reqData").getString("projectId"));

        JSONObject forged = JSON.parseObject(message);
        // Only the sign is replaced, by the SHA-256 hex of "forged", so any failure is due to the
        // sign check alone.
        forged.put("sign", DigestUtils.sha256Hex("forged"));
        assertNull(result("RemoteTaiLongService/getProjectId", forged.toJSONString()));
    }

    @Test
    void mingyuUserInfoIsQueriedByTheHotelsToken() throws Exception {
        // The token comes from logging in at TestPartner with a mobile number, which the lookup
        // must then return.
        String token = JSON.parseObject(partnerPost("/mingyu/login?mobile=13800000600", ""))
                .getJSONObject("data").getString("token");
        JSONObject info = JSON.parseObject(result("RemoteMingyuHotelServcie/queryUserInfo", token));
        assertEquals("13800000600", info.getJSONObject("data").getString("mobile"));

        // An unknown token yields code "401" from the remote side, passed on instead of null.
        assertEquals("401", JSON.parseObject(result("RemoteMingyuHotelServcie/queryUserInfo", "not-a-token")).getString("code"));
    }

    @Test
    void newMngTokenIsReusedFromRedisThenRefreshedOnceUnderTheLock() throws Exception {
        // All three token keys are cleared so the first call must fetch a token.
        redis.delete(List.of("NEW_MNG_ACCESS_TOKEN_GET", "NEW_MNG_ACCESS_TOKEN_REFRESH", "NEW_MNG_ACCESS_TOKEN_REFRESHING"));
        TestPartner.clear();
        String first = result("RemoteNewMngService/getAccessToken");
        assertNotNull(first);
        assertEquals(first, result("RemoteNewMngService/getAccessToken"));
        // Two calls made one fetch, so the second call was served from NEW_MNG_ACCESS_TOKEN_GET.
        assertEquals(1, partnerCalls("/newmng/token/get"));

        // the access token has expired, the refresh pair has not
        redis.delete("NEW_MNG_ACCESS_TOKEN_GET");
        // With only the access token gone, the refresh pair is used: one refresh call gives a
        // token different from the first.
        String refreshed = result("RemoteNewMngService/getAccessToken");
        assertNotNull(refreshed);
        assertNotEquals(first, refreshed);
        assertEquals(1, partnerCalls("/newmng/token/refresh"));

        // another caller is refreshing: the old token comes back, with no call
        redis.delete("NEW_MNG_ACCESS_TOKEN_GET");
        // The lock key lasts 5 seconds; while it is held, refreshAccessToken returns the token it
        // already has and makes no refresh call, so the count stays 1.
        redis.opsForValue().set("NEW_MNG_ACCESS_TOKEN_REFRESHING", "other", 5, TimeUnit.SECONDS);
        assertEquals(refreshed, result("RemoteNewMngService/refreshAccessToken"));
        assertEquals(1, partnerCalls("/newmng/token/refresh"));

        // the supplier no longer knows the refresh token: the refresh fails and the old token comes back
        redis.delete("NEW_MNG_ACCESS_TOKEN_REFRESHING");
        redis.opsForValue().set("NEW_MNG_ACCESS_TOKEN_REFRESH", "{\"accessToken\":\"at-old\",\"refreshToken\":\"rt-gone\"}", 60, TimeUnit.SECONDS);
        // The answer is the accessToken inside the stored refresh pair, which is what comes back
        // when the refresh is refused.
        assertEquals("at-old", result("RemoteNewMngService/refreshAccessToken"));
        redis.delete(List.of("NEW_MNG_ACCESS_TOKEN_GET", "NEW_MNG_ACCESS_TOKEN_REFRESH", "NEW_MNG_ACCESS_TOKEN_REFRESHING"));
    }

    @Test
    void wxPayRequestsArePassedToWeChat() throws Exception {
        // A TreeMap keeps the keys in ascending order, so the signing text is built in sorted key
        // order.
        Map<String, String> order = new TreeMap<>(Map.of("appid", "test-wxpay-appid", "mch_id", "test-wxpay-mch",
                "nonce_str", "n600", "body", "goods", "out_trade_no", "600-" + UUID.randomUUID().toString().substring(0, 8),
                "total_fee", "1", "trade_type", "JSAPI"));
        StringBuilder text = new StringBuilder();
        order.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        // The sign is added after the text is built, so it is not part of its own input, and it
        // takes its sorted place in the XML below.
        order.put("sign", DigestUtils.md5Hex(text + "key=test-wxpay-key").toUpperCase());
        StringBuilder xml = new StringBuilder("<xml>");
        order.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        String url = TestPartner.URL + "/wxpay/pay/unifiedorder";

        // The closing tag is appended here, inside the first call, so the later xml.toString()
        // already contains it.
        String answer = result("RemoteWxPayService/post", url, xml.append("</xml>").toString(), false, null, null);
        assertTrue(answer.contains("<result_code><![CDATA[SUCCESS]]></result_code>"), answer);
        assertTrue(answer.contains("<prepay_id>"), answer);

        // Asking for a certificate (true) with a merchant id but no certificate fails before any
        // request is sent, and the error text reaches the caller.
        MockHttpServletResponse noCert = call("RemoteWxPayService/post", url, xml.toString(), true, null, "test-wxpay-mch");
        assertEquals(500, noCert.getStatus());
        assertTrue(noCert.getContentAsString(StandardCharsets.UTF_8).contains("缺少证书或者商户id"));

        String openId = JSON.parseObject(result("RemoteWxPayService/get", TestPartner.URL
                + "/wxpay/sns/oauth2/access_token?appid=test-wxpay-appid&secret=test-wxpay-appsecret&code=c600&grant_type=authorization_code"))
                .getString("openid");
        // The expected openid is "o" plus the first 27 hex characters of the MD5 of "appid:code",
        // so the check compares exact values.
        assertEquals("o" + DigestUtils.md5Hex("test-wxpay-appid:c600").substring(0, 27), openId);
    }
}
