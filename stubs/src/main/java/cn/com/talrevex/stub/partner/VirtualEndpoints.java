// Part of the stand-in partner server (see PartnerServer): the endpoints of the virtual jobs.
// - BiliBili's direct-charge order: DES-encrypted order data (hex) under the merchant id; answers result 0000/0001.
// - Huazhu's token and card registration: the token is signed by Huazhu itself (so it outlives a restart of
//   this server, as the program caches it in Redis); answers ResponseCode 200 or an error code.
// - FuLu's open API (one address, the call named by "method"): MD5 signature over the request's JSON without
//   "sign" plus the secret; an order placed with fulu.order.direct.add is charged at once and
//   fulu.order.info.get answers its state.
// - A developer's virtual-currency URL: the credits SDK signature with the app's secret; each user starts with
//   START_BALANCE, an order number is deducted once.
// Keys and secrets are the same test values as the settings (application.properties). Orders, tokens and
// balances are kept in memory.
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

final class VirtualEndpoints {

    private static final String BILIBILI_MID = "test-bilibili-mid";
    private static final String BILIBILI_SECRET = "f6bb00747d72793789cb2acefe23daa1";

    private static final String HUAZHU_ACTIVITY = "test-huazhu-activity";
    private static final Map<String, String> HUAZHU_ACCOUNTS = Map.of(
            "test-huazhu-appkey-1", "test-huazhu-secret-1", "test-huazhu-appkey-2", "test-huazhu-secret-2");
    private static final long HUAZHU_TOKEN_MILLIS = 2 * 60 * 60 * 1000L;

    private static final String FULU_APP_KEY = "test-fulu-appkey";
    private static final String FULU_SECRET = "test-fulu-secret";

    /** The developers' apps: appKey to appSecret. */
    private static final Map<String, String> DEVELOPER_APPS = Map.of("test-virtual-appkey", "test-virtual-secret");
    private static final long START_BALANCE = 1000;

    private static final String PHONE = "^1\\d{10}$";

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());
    /**
     * These maps live only in memory, so after a restart every order number counts as new and each
     * developer account is back at START_BALANCE, unlike the partners, which keep their orders;
     * tokens from huazhuToken still work after a restart, because huazhuOrder checks their
     * signature and expiry instead of looking them up.
     */
    private static final Map<String, String> BILIBILI_ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> HUAZHU_ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> FULU_ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, String> DEVELOPER_ORDERS = new ConcurrentHashMap<>();

    private VirtualEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/bilibili/order/submit", request -> PartnerServer.Reply.json(bilibiliOrder(request.params)));
        partner.register("/huazhu/api/BD/token", request -> PartnerServer.Reply.json(huazhuToken(JSON.parseObject(request.body))));
        partner.register("/huazhu/api/BD/receiveCardRegister", request -> PartnerServer.Reply.json(huazhuOrder(request)));
        partner.register("/fulu/api", request -> PartnerServer.Reply.json(fulu(request.body)));
        partner.register("/developer/virtualCurrency/sub", request -> PartnerServer.Reply.json(subVirtualCurrency(request.params)));
    }

    private static Map<String, String> bilibiliOrder(Map<String, String> params) {
        if (!BILIBILI_MID.equals(params.get("mid"))) {
            return bilibiliResult("0001", "商户号错误");
        }
        JSONObject order;
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(BILIBILI_SECRET.getBytes(StandardCharsets.UTF_8))));
            order = JSON.parseObject(new String(cipher.doFinal(Hex.decodeHex(params.get("data"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return bilibiliResult("0001", "数据解密失败");
        }
        if (!BILIBILI_MID.equals(order.getString("mid")) || StringUtils.isAnyBlank(order.getString("size"), order.getString("snum"))
                || !StringUtils.defaultString(order.getString("phone")).matches(PHONE)) {
            return bilibiliResult("0001", "参数错误");
        }
        if (BILIBILI_ORDERS.putIfAbsent(order.getString("snum"), order.getString("phone") + ":" + order.getString("size")) != null) {
            return bilibiliResult("0001", "订单号重复");
        }
        return bilibiliResult("0000", "下单成功");
    }

    private static Map<String, String> bilibiliResult(String result, String msg) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("msg", msg);
        return map;
    }

    private static Map<String, Object> huazhuToken(JSONObject body) {
        String appId = body == null ? null : body.getString("appId");
        String secret = HUAZHU_ACCOUNTS.get(appId);
        if (secret == null || !secret.equals(body.getString("secret"))) {
            return huazhuResult(401, "DomainObj", null, "appId或secret错误");
        }
        long expiry = System.currentTimeMillis() + HUAZHU_TOKEN_MILLIS;
        return huazhuResult(200, "DomainObj", appId + "." + expiry + "." + DigestUtils.md5Hex(appId + "." + expiry + secret), "成功");
    }

    private static Map<String, Object> huazhuOrder(PartnerServer.Request request) {
        String[] token = StringUtils.defaultString(request.headers.get("accesstoken")).split("\\.");
        String secret = token.length == 3 && StringUtils.isNumeric(token[1]) ? HUAZHU_ACCOUNTS.get(token[0]) : null;
        if (secret == null || !DigestUtils.md5Hex(token[0] + "." + token[1] + secret).equals(token[2])
                || Long.parseLong(token[1]) < System.currentTimeMillis()) {
            return huazhuResult(401, "BusinessCode", null, "AccessToken无效");
        }
        if (!HUAZHU_ACTIVITY.equals(request.headers.get("activityid"))) {
            return huazhuResult(400, "BusinessCode", null, "活动不存在");
        }
        JSONObject body = JSON.parseObject(request.body);
        if (StringUtils.isAnyBlank(body.getString("salesId"), body.getString("orderNo"), body.getString("deviceNo"))
                || !StringUtils.defaultString(body.getString("mobile")).matches(PHONE)) {
            return huazhuResult(400, "BusinessCode", null, "参数错误");
        }
        String cardNo = "HZ" + SEQUENCE.incrementAndGet();
        if (HUAZHU_ORDERS.putIfAbsent(body.getString("orderNo"), cardNo) != null) {
            return huazhuResult(409, "BusinessCode", null, "订单已存在");
        }
        return huazhuResult(200, "BusinessCode", cardNo, "领取成功");
    }

    private static Map<String, Object> huazhuResult(int code, String dataKey, String data, String desc) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ResponseCode", code);
        map.put(dataKey, data);
        map.put("CustomerDesc", desc);
        return map;
    }

    private static Map<String, Object> fulu(String body) {
        JSONObject request = JSON.parseObject(body, Feature.OrderedField);
        String sign = (String) request.remove("sign");
        if (!FULU_APP_KEY.equals(request.getString("app_key"))) {
            return fuluResult(1001, "app_key无效", null);
        }
        if (sign == null || !sign.equals(DigestUtils.md5Hex(JSON.toJSONString(request) + FULU_SECRET))) {
            return fuluResult(1002, "签名错误", null);
        }
        JSONObject biz = JSON.parseObject(request.getString("biz_content"));
        String customerOrderNo = biz == null ? null : biz.getString("customer_order_no");
        if (StringUtils.isBlank(customerOrderNo)) {
            return fuluResult(1003, "customer_order_no不能为空", null);
        }
        String method = request.getString("method");
        if ("fulu.order.direct.add".equals(method)) {
            Map<String, String> order = new LinkedHashMap<>();
            order.put("order_id", String.valueOf(SEQUENCE.incrementAndGet()));
            order.put("customer_order_no", customerOrderNo);
            order.put("product_id", biz.getString("product_id"));
            order.put("charge_account", biz.getString("charge_account"));
            order.put("buy_num", biz.getString("buy_num"));
            boolean charged = StringUtils.isNotBlank(biz.getString("charge_account")) && biz.getIntValue("buy_num") > 0;
            order.put("order_state", charged ? "success" : "failed");
            if (FULU_ORDERS.putIfAbsent(customerOrderNo, order) != null) {
                return fuluResult(2001, "订单号重复", null);
            }
            return fuluResult(0, "接口调用成功", order);
        }
        if ("fulu.order.info.get".equals(method)) {
            Map<String, String> order = FULU_ORDERS.get(customerOrderNo);
            return order == null ? fuluResult(2002, "订单不存在", null) : fuluResult(0, "接口调用成功", order);
        }
        return fuluResult(1004, "method无效", null);
    }

    private static Map<String, Object> fuluResult(int code, String message, Map<String, String> result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("result", result == null ? null : JSON.toJSONString(result));
        return map;
    }

    private static Map<String, Object> subVirtualCurrency(Map<String, String> params) {
        Map<String, String> signed = new HashMap<>(params);
        String sign = signed.remove("sign");
        String secret = DEVELOPER_APPS.get(signed.get("appKey"));
        if (secret == null) {
            return developerFail("appKey无效");
        }
        signed.put("appSecret", secret);
        if (sign == null || !sign.equals(SignTool.sign(signed))) {
            return developerFail("签名错误");
        }
        String uid = params.get("uid");
        String orderNum = params.get("orderNum");
        long credits;
        try {
            credits = Long.parseLong(params.get("credits"));
        } catch (NumberFormatException e) {
            credits = -1;
        }
        if (StringUtils.isAnyBlank(uid, orderNum) || credits <= 0) {
            return developerFail("参数错误");
        }
        String account = params.get("appKey") + ":" + uid;
        synchronized (BALANCES) {
            String done = DEVELOPER_ORDERS.get(account + ":" + orderNum);
            if (done == null) {
                long balance = BALANCES.getOrDefault(account, START_BALANCE);
                if (balance < credits) {
                    Map<String, Object> fail = developerFail("余额不足");
                    fail.put("credits", balance);
                    return fail;
                }
                BALANCES.put(account, balance - credits);
                done = "VC" + SEQUENCE.incrementAndGet();
                DEVELOPER_ORDERS.put(account + ":" + orderNum, done);
            }
            Map<String, Object> ok = new LinkedHashMap<>();
            ok.put("status", "ok");
            ok.put("bizId", done);
            ok.put("credits", BALANCES.get(account));
            return ok;
        }
    }

    private static Map<String, Object> developerFail(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", "fail");
        map.put("errorMessage", message);
        return map;
    }
}
