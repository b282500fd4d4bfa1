/*
 * Calls the bank RPC endpoints as the RPC transport does: a POST to /<Interface>/<method> whose
 * JSON body is the argument array, answered with JSON text. Each bank's main path is paired with a
 * failure test. That test first calls TestPartner's /bank/tamper for the bank, then expects a JSON
 * null, an error code or HTTP 500. The get helpers read TestPartner directly over plain HTTP to
 * see what reached the bank side. RUN keeps user, card and task ids unique so that state kept by
 * the banks from earlier runs cannot satisfy the checks.
 */
package cn.com.talrevex.remoteimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.com.talrevex.TestPartner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The bank RPC endpoints (Bank of China, Bank of China Fujian, Guangfa, HSBC) called through the
 * RPC transport, against the stand-in banks.
 */
@SpringBootTest
@AutoConfigureMockMvc
class BankRemoteServicesTest {

    /** Unique per run, so that the banks' memory of earlier runs does not count. */
    private static final String RUN = "700-" + System.currentTimeMillis();

    @Autowired
    private MockMvc mockMvc;

    @BeforeAll
    static void partner() {
        // One TestPartner serves every test in the class, and ensureStarted is called once before
        // the first test.
        TestPartner.ensureStarted();
    }

    @Test
    void bocClaimsAndUsesAWechatCardWhichRanksTheUserAndFinishesTheTask() throws Exception {
        String user = "boc-user-" + RUN;
        // The arguments are passed in the endpoint's order; the cardNo returned inside data is
        // needed by useWxCard below.
        JSONObject card = JSON.parseObject(call("/RemoteBocService/getWxCard", "get-" + RUN, user, "card-700", "task-" + RUN, "活动700"));
        assertEquals(200, card.getIntValue("code"));
        String cardNo = card.getJSONObject("data").getString("cardNo");

        JSONObject used = JSON.parseObject(call("/RemoteBocService/useWxCard", cardNo, user, "use-" + RUN));
        assertTrue(used.getJSONObject("data").getBooleanValue("used"));
        // The month is formatted from the local clock as yyyyMM, the form the rank query is given.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // Only the user who claimed and used a card ranks: the same query for a different user
        // returns "false".
        assertEquals("true", call("/RemoteBocService/queryConsumerRank", user, month, 700L));
        assertEquals("false", call("/RemoteBocService/queryConsumerRank", user + "-other", month, 700L));

        // Results follow the order of the task list: the claimed task reports status "1" and the
        // unknown one "0".
        JSONArray tasks = JSON.parseArray(call("/RemoteBocService/queryTaskInfo", user,
                List.of(Map.of("taskid", "task-" + RUN), Map.of("taskid", "task-none"))));
        assertEquals("1", tasks.getJSONObject(0).getString("status"));
        assertEquals("0", tasks.getJSONObject(1).getString("status"));
    }

    @Test
    void bocRefusesABadAnswerSignatureAnUnknownCardAndAMissingAppId() throws Exception {
        tamper("boc");
        // A JSON null body reads as the text "null" here, since call returns the raw body.
        assertEquals("null", call("/RemoteBocService/queryTaskInfo", "u", List.of(Map.of("taskid", "t"))));
        assertEquals("null", call("/RemoteBocService/useWxCard", "no-such-card", "u", "use-x-" + RUN));
        // response is used instead of call because call would fail on any status other than 200; a
        // null app id ends in 500.
        assertEquals(500, response("/RemoteBocService/queryConsumerRank", "u", "202401", null).getStatus());
    }

    @Test
    void fujianBocKeepsUploadedIdentitiesAndTakesTheDailyLogs() throws Exception {
        String openId = "fj-open-" + RUN;
        // Of the two identities, the second has an empty openId and is the one counted as failed,
        // giving success 1 and fail 1 with msgcde "0000".
        JSONObject upload = JSON.parseObject(call("/RemoteFjBocService/talrevexDataUpload",
                List.of(Map.of("openId", openId, "mobile", "13800000700", "unionNo", "U" + RUN), Map.of("openId", "", "unionNo", "U0"))));
        assertEquals("0000", upload.getString("msgcde"));
        assertEquals(1, upload.getIntValue("success"));
        assertEquals(1, upload.getIntValue("fail"));

        assertEquals("U" + RUN, JSON.parseObject(call("/RemoteFjBocService/getUnionNo", Map.of("openid", openId))).getString("union_no"));
        JSONObject labels = JSON.parseObject(call("/RemoteFjBocService/labelDataExport", Map.of("union_no", "U" + RUN)));
        assertEquals(List.of("实名", "手机已绑定"), labels.getJSONArray("datalist").getJSONObject(0).getJSONArray("labels"));
        assertEquals(1, JSON.parseObject(call("/RemoteFjBocService/wxDataExport", Map.of("openid", openId))).getIntValue("total"));
        // The endpoint answers with a JSON string literal, so the body is parsed as a String to
        // get the bare URL.
        String verifyUrl = JSON.parseObject(call("/RemoteFjBocService/verifyUser", openId), String.class);
        // The openid in the URL is the Base64 of the openId, URL-encoded because Base64 can
        // contain '+', '/' and '='.
        assertTrue(verifyUrl.endsWith("?openid=" + URLEncoder.encode(Base64.getEncoder().encodeToString(openId.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));
        assertTrue(get(verifyUrl).getBooleanValue("verified"));

        JSONObject userLog = JSON.parseObject(call("/RemoteFjBocService/sendUserJoinActivityDailyData", List.of(Map.of("openid", openId), Map.of("openid", "x"))));
        assertEquals("0000", userLog.getString("code"));
        // Both entries are counted, including openid "x", which was never uploaded.
        assertEquals(2, userLog.getIntValue("count"));
        assertEquals(1, JSON.parseObject(call("/RemoteFjBocService/sendUserPvAndUvDailyData", List.of(Map.of("pv", 3, "uv", 1)))).getIntValue("count"));
    }

    @Test
    void fujianBocReportsABadAnswerSignatureAndPassesTheBanksErrorsOn() throws Exception {
        tamper("fjboc");
        assertEquals("E0S", JSON.parseObject(call("/RemoteFjBocService/labelDataExport", Map.of("union_no", "U"))).getString("msgcde"));
        // A bank error such as E404 for an unknown openid reaches the caller in msgcde instead of
        // being replaced.
        assertEquals("E404", JSON.parseObject(call("/RemoteFjBocService/getUnionNo", Map.of("openid", "nobody-" + RUN))).getString("msgcde"));
    }

    @Test
    void cgbPushesTheCouponsOfItsAppsOnly() throws Exception {
        // The current time in milliseconds serves as a per-run appItemId; item + 1 is the coupon
        // pushed under app 700, which must never arrive.
        long item = System.currentTimeMillis();
        Date end = new Date(item + 86400000L);
        call("/RemoteCgbPushService/pushCouponMessage", 700L, List.of(Map.of("appItemId", item + 1, "name", "not cgb")));
        call("/RemoteCgbPushService/pushCouponMessage", 1002L, List.of(Map.of("appItemId", item, "name", "券700",
                "description", "<p>满100减10</p>", "validEndDateList", end, "stock", 50, "limitCountEveryday", 2)));

        JSONObject coupon = null;
        // The push reaches the bank later than the call returns, so the list is polled every 100
        // ms for up to 10 seconds. The sleep sits in the update clause, so the first check runs at
        // once.
        for (long deadline = System.currentTimeMillis() + 10000; coupon == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            JSONArray coupons = get(TestPartner.URL + "/cgb/coupon/list?thirdActNo=" + item, JSONArray.class);
            coupon = coupons.isEmpty() ? null : coupons.getJSONObject(0);
        }
        assertNotNull(coupon, "the push reached the bank, decrypted and verified");
        // The description arrives with its HTML tags removed.
        assertEquals("满100减10", coupon.getString("svcDetail"));
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(end), coupon.getString("endTime"));
        assertEquals(50, coupon.getIntValue("totalNum"));
        // custNum is 100 although no such input was given, so it comes from the code, not from the
        // push.
        assertEquals(100, coupon.getIntValue("custNum"));
        assertEquals(2, coupon.getIntValue("dayLimitNum"));
        assertTrue(get(TestPartner.URL + "/cgb/coupon/list?thirdActNo=" + (item + 1), JSONArray.class).isEmpty());
    }

    @Test
    void hsbcAnswersUserTasksTaskStatusNewsAndConfig() throws Exception {
        JSONObject user = JSON.parseObject(call("/RemoteHsbcBankServcie/getUserInfo", "open-" + RUN, "hsbc-app", 1010L));
        // The partnerUserId returned here is what the task status query below needs.
        String partnerUserId = user.getString("partnerUserId");
        assertEquals("open-" + RUN, user.getString("openId"));

        assertEquals(2, JSON.parseArray(call("/RemoteHsbcBankServcie/queryTaskList", 1010L)).size());
        JSONObject status = JSON.parseObject(call("/RemoteHsbcBankServcie/doTaskStatusQuery",
                Map.of("partnerUserId", partnerUserId, "talrevexAppId", 1010L)));
        assertEquals("COMPLETED", status.getJSONArray("taskList").getJSONObject(0).getString("status"));
        assertEquals("PENDING", status.getJSONArray("taskList").getJSONObject(1).getString("status"));

        JSONObject page = JSON.parseObject(call("/RemoteHsbcBankServcie/getNewsByPage",
                Map.of("columns", List.of("a", "b"), "pageNum", 2, "pageSize", 10), 1010L));
        // Page 2 of size 10 over two columns reports a total of 24.
        assertEquals(24, page.getIntValue("total"));
        assertEquals("a-11", page.getJSONArray("list").getJSONObject(0).getString("newsId"));

        JSONObject config = JSON.parseObject(call("/RemoteHsbcBankServcie/getHsbcConfig"));
        assertEquals(List.of(1010), config.getJSONArray("appIds"));
        assertNotNull(config.getJSONObject("appId2HsbcPublicKeyMap").get("1010"));
    }

    @Test
    void hsbcRefusesABadAnswerSignatureAndBlankArguments() throws Exception {
        tamper("hsbc");
        assertEquals("null", call("/RemoteHsbcBankServcie/doTaskStatusQuery", Map.of("partnerUserId", "p", "talrevexAppId", 1010L)));
        // A blank partnerUserId of one space fails with 500, while the tampered answer above
        // yields null.
        assertEquals(500, response("/RemoteHsbcBankServcie/doTaskStatusQuery", Map.of("partnerUserId", " ", "talrevexAppId", 1010L)).getStatus());
        assertEquals("null", call("/RemoteHsbcBankServcie/getUserInfo", "", "hsbc-app", 1010L));
        // The cast makes the varargs hold one null element, so the body is [null] rather than a
        // null array.
        assertEquals("[]", call("/RemoteHsbcBankServcie/queryTaskList", (Object) null));
        assertEquals("null", call("/RemoteHsbcBankServcie/getNewsByPage", Map.of("columns", List.of()), 1010L));
    }

    private String call(String path, Object... args) throws Exception {
        // The status assertion carries the body as its message; the body is then decoded as UTF-8
        // so non-ASCII text comes back intact.
        MockHttpServletResponse response = response(path, args);
        assertEquals(200, response.getStatus(), response.getContentAsString());
        return response.getContentAsString(StandardCharsets.UTF_8);
    }

    private MockHttpServletResponse response(String path, Object... args) throws Exception {
        // The arguments are serialised by fastjson as one JSON array; the status is not checked
        // here.
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(args)))
                .andReturn().getResponse();
    }

    /**
     * The answer is ignored: only the side effect on TestPartner matters.
     */
    private static void tamper(String bank) throws IOException {
        get(TestPartner.URL + "/bank/tamper?bank=" + bank);
    }

    private static JSONObject get(String url) throws IOException {
        return get(url, JSONObject.class);
    }

    private static <T> T get(String url, Class<T> type) throws IOException {
        // The stream is closed by try-with-resources, and the whole body is read before parsing.
        try (var in = new URL(url).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
        }
    }
}
