// Part of the stand-in partner server (see PartnerServer): the endpoints of the credits jobs, a developer's
// credits URLs. Each request carries the credits SDK's params (form or query) signed with the app's secret
// (credits.sdk.SignTool over the params and "appSecret"); the developer's apps and secrets are the test values
// below. Each user starts with START_BALANCE; an order number changes the credits once and its answer is kept.
// - deduct: {"status":"ok","bizId":..,"credits":<left>}, or {"status":"fail","errorMessage":..} (with the
//   credits left when they do not suffice)
// - add: the same, adding
// - virtual goods: {"status":"success","supplierBizId":..}, or {"status":"fail","errorMessage":..}
// - Erweihuo's add answers without "credits"; its balance query: {"status":"ok","credits":..}
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

final class CreditsEndpoints {

    /** The developers' apps: appKey to appSecret. */
    private static final Map<String, String> DEVELOPER_APPS = Map.of("test-credits-appkey", "test-credits-secret");
    private static final long START_BALANCE = 1000;

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> ORDERS = new ConcurrentHashMap<>();

    private CreditsEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/developer/credits/sub", request -> PartnerServer.Reply.json(changeCredits(request.params, -1)));
        partner.register("/developer/credits/add", request -> PartnerServer.Reply.json(changeCredits(request.params, 1)));
        partner.register("/developer/virtual/exchange", request -> PartnerServer.Reply.json(virtualExchange(request.params)));
        // Erweihuo's developer: its add answers no balance, which the program asks for afterwards
        partner.register("/erweihuo/credits/add", request -> {
            Map<String, Object> result = new LinkedHashMap<>(changeCredits(request.params, 1));
            result.remove("credits");
            return PartnerServer.Reply.json(result);
        });
        partner.register("/erweihuo/credits/query", request -> PartnerServer.Reply.json(queryCredits(request.params)));
    }

    /** A user's balance: {"status":"ok","credits":..}. */
    private static Map<String, Object> queryCredits(Map<String, String> params) {
        String error = checkSign(params);
        if (error != null) {
            return fail(error);
        }
        if (StringUtils.isBlank(params.get("uid"))) {
            return fail("参数错误");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "ok");
        result.put("credits", BALANCES.getOrDefault(params.get("appKey") + ":" + params.get("uid"), START_BALANCE));
        return result;
    }

    /**
     * direction -1 deducts, 1 adds.
     */
    private static Map<String, Object> changeCredits(Map<String, String> params, int direction) {
        String error = checkSign(params);
        if (error != null) {
            return fail(error);
        }
        String uid = params.get("uid");
        String orderNum = params.get("orderNum");
        long credits = parseCredits(params.get("credits"));
        if (StringUtils.isAnyBlank(uid, orderNum) || credits < 0) {
            return fail("参数错误");
        }
        String account = params.get("appKey") + ":" + uid;
        synchronized (BALANCES) {
            String order = account + ":" + (direction < 0 ? "sub:" : "add:") + orderNum;
            Map<String, Object> done = ORDERS.get(order);
            if (done != null) {
                return done;
            }
            long balance = BALANCES.getOrDefault(account, START_BALANCE);
            if (direction < 0 && balance < credits) {
                Map<String, Object> result = fail("积分不足");
                result.put("credits", balance);
                return result;
            }
            balance += direction * credits;
            BALANCES.put(account, balance);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", "ok");
            result.put("errorMessage", "");
            result.put("bizId", "dev" + SEQUENCE.incrementAndGet());
            result.put("credits", balance);
            ORDERS.put(order, result);
            return result;
        }
    }

    private static Map<String, Object> virtualExchange(Map<String, String> params) {
        String error = checkSign(params);
        if (error != null) {
            return fail(error);
        }
        if (StringUtils.isAnyBlank(params.get("uid"), params.get("orderNum"))) {
            return fail("参数错误");
        }
        return ORDERS.computeIfAbsent(params.get("appKey") + ":virtual:" + params.get("orderNum"), order -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", "success");
            result.put("errorMessage", "");
            result.put("supplierBizId", "dev" + SEQUENCE.incrementAndGet());
            return result;
        });
    }

    /**
     * null when the params are signed with the secret of their appKey, else the error.
     */
    private static String checkSign(Map<String, String> params) {
        Map<String, String> signed = new HashMap<>(params);
        String sign = signed.remove("sign");
        String secret = DEVELOPER_APPS.get(signed.get("appKey"));
        if (secret == null) {
            return "appKey无效";
        }
        signed.put("appSecret", secret);
        return sign != null && sign.equals(SignTool.sign(signed)) ? null : "签名错误";
    }

    private static Map<String, Object> fail(String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "fail");
        result.put("errorMessage", errorMessage);
        return result;
    }

    /** -1 for a missing or non-numeric value. */
    private static long parseCredits(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
