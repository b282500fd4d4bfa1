// Part of the stand-in partner server (see PartnerServer): the partners of the merchants that CustomServiceImpl
// routes to, each played as its class in biz/credits speaks to it. Every user starts with
// START_BALANCE credits at each merchant. A token is good for its lifetime and is checked by its own HMAC, so
// one that the program caches stays good when this server restarts.
// - Baiguoyuan: the developer's credits (sub/add) and virtual URLs with the credits SDK's signed params, which
//   must sign in activityId; the credits SDK's answers
// - Beingmate: token by GET (appid, secret), then virtual goods as JSON with "Authorization: Bearer <token>"
// - HaoXiangNi: JSON POSTs signed (upper MD5 of the sorted params followed by the secret), all but the token
//   call with the access token: token, member by union id, points reduce/add/info, coupon send (once a member);
//   a guest member (union id "guest...") has no points account
// - HeBei Mobile: one gateway; REQURL token (JSON body) or sendCard (form) with that token
// - Hello: HLHF- virtual goods with the developer's signed params
// - HongQi: OAuth2 client-credentials token; credits, virtual goods and notices as JSON signed with the app's
//   secret, with the raw token in Authorization
// - Huawei: Vmall device headers (HMAC password over the time stamp); credits signed with RSA-PSS, told apart by
//   actCode; coupons by batch or by code, once a user
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class MerchantsFirstEndpoints {

    private static final long START_BALANCE = 1000;
    /** The developers' apps of the merchants that sign with the app's secret: appKey to appSecret. */
    private static final Map<String, String> APPS = Map.of("test-baiguoyuan-appkey", "test-baiguoyuan-secret",
            "test-hongqi-appkey", "test-hongqi-secret", "test-hello-appkey", "test-hello-secret");
    private static final byte[] TOKEN_KEY = "merchants-first-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<Map<String, String>>() {
    };

    private static final String HXN_APP_KEY = "test-haoxiangni-appkey";
    private static final String HXN_SECRET = "test-haoxiangni-secret";
    private static final String HXN_GROUP = "test-haoxiangni-group";
    private static final String HXN_ACCOUNT = "test-haoxiangni-account";
    private static final String HXN_SHOP = "test-haoxiangni-shop";
    private static final Map<String, String> HEBEI_ACCOUNT = Map.of("ASKACC", "test-hebeimobile-acc",
            "ASKPWD", "test-hebeimobile-password", "CHANNEL_CODE", "test-hebeimobile-channel");
    private static final String HW_APP_ID = "test-huawei-appid";
    private static final String HW_DEVICE_TYPE = "test-huawei-device";
    private static final String HW_ACCOUNT = "test-huawei-account";
    private static final String HW_PASSWORD = "test-huawei-password";
    private static final String HW_ENCRYPT_SECRET = "test-huawei-secret";
    private static final String HW_CONSUME = "test-huawei-act-consume";
    private static final Set<String> HW_ADD = Set.of("test-huawei-act-add", "test-huawei-act-sign");
    /** The program's public key (huawei.privateKey is its other half). */
    private static final String HW_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu8OnoM4r1ff97D18+nuzQqX4i9+mt9/w4/2NBuvhZIxqpGeYRxMlWtIsYcxS9vAPo/sVAf47zAQXUO9Rx9Hvtv2ncyrX2+uFybp6GAGwas3mwt7Nc4Yo41q8522ZR+GPyoTdw8U2Sm1PYtmckwFU4KXoQasl501yVjxBphGdC3pktSj6uNCefTLVkfLiOz1LFvLpP5Tg9KxKsCRGYhUgpgBK3Yh+A2IZGSedJVqyup4Y+NWRW95aoWG07n4FKQe9tAz29c9gLlfra66zasTHG22i1fkgFDNTcka4ERsblBBl/44TTdtINvzXlbImeWhgVlsSXc0CcbaYkc7VmmmHvQIDAQAB";

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());
    /** merchant:user to credits */
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
    /** merchant:order to the answer that changed the credits or sent the goods, given again for the same order */
    private static final Map<String, Map<String, Object>> ORDERS = new ConcurrentHashMap<>();
    /** merchant:user:coupon of each coupon sent */
    private static final Set<String> COUPONS = ConcurrentHashMap.newKeySet();

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private MerchantsFirstEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/baiguoyuan", MerchantsFirstEndpoints::baiguoyuan);
        partner.register("/beingmate", MerchantsFirstEndpoints::beingmate);
        partner.register("/haoxiangni", request -> PartnerServer.Reply.json(haoXiangNi(request)));
        partner.register("/hebeimobile/gateway", request -> PartnerServer.Reply.json(heBeiMobile(request)));
        partner.register("/hello/virtual", request -> PartnerServer.Reply.json(
                request.params.getOrDefault("params", "").startsWith("HLHF-") ? sdkVirtual("hello", request.params) : fail("商品不存在")));
        partner.register("/hongqi", MerchantsFirstEndpoints::hongQi);
        partner.register("/huawei", request -> PartnerServer.Reply.json(huawei(request)));
    }

    private static PartnerServer.Reply baiguoyuan(PartnerServer.Request request) {
        Map<String, String> params = request.params;
        if (StringUtils.isBlank(params.get("activityId"))) {
            return PartnerServer.Reply.json(fail("缺少activityId"));
        }
        if (request.path.endsWith("/virtual")) {
            return PartnerServer.Reply.json(sdkVirtual("baiguoyuan", params));
        }
        return PartnerServer.Reply.json(sdkCredits("baiguoyuan", params, request.path.endsWith("/add") ? 1 : -1));
    }

    private static PartnerServer.Reply beingmate(PartnerServer.Request request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (request.path.endsWith("/jwt/token")) {
            boolean known = "test-beingmate-appkey".equals(request.params.get("appid")) && "test-beingmate-secret".equals(request.params.get("secret"));
            answer.put("success", known);
            answer.put("status", known ? "200" : "401");
            answer.put(known ? "response" : "msg", known ? Map.of("token", token("beingmate", 3600)) : "appid或secret错误");
            return PartnerServer.Reply.json(answer);
        }
        String auth = request.headers.getOrDefault("authorization", "");
        Map<String, String> body = JSON.parseObject(request.body, STRING_MAP);
        if (!auth.startsWith("Bearer ") || !validToken("beingmate", auth.substring(7))) {
            answer.put("msg", "token无效");
        } else if (body == null || StringUtils.isAnyBlank(body.get("Openid"), body.get("SerialNumber"))) {
            answer.put("msg", "参数错误");
        } else {
            return PartnerServer.Reply.json(ORDERS.computeIfAbsent("beingmate:" + body.get("SerialNumber"), order -> {
                Map<String, Object> done = new LinkedHashMap<>();
                done.put("success", true);
                done.put("status", "200");
                done.put("msg", "发放成功");
                done.put("data", Map.of("serialNumber", body.get("SerialNumber"), "openid", body.get("Openid")));
                return done;
            }));
        }
        answer.put("success", false);
        answer.put("status", "500");
        return PartnerServer.Reply.json(answer);
    }

    private static Map<String, Object> haoXiangNi(PartnerServer.Request request) {
        JSONObject body = JSON.parseObject(request.body);
        String api = request.path.substring("/haoxiangni".length());
        if (body == null || !HXN_APP_KEY.equals(body.getString("appKey")) || !HXN_GROUP.equals(body.getString("groupId"))
                || !haoXiangNiSign(body).equals(body.getString("sign"))) {
            return haoXiangNiAnswer(null, "签名错误");
        }
        if ("/token/register".equals(api)) {
            return haoXiangNiAnswer(Map.of("accessToken", token("haoxiangni", 7200), "expiredTime", System.currentTimeMillis() + 7200_000L), null);
        }
        if (!validToken("haoxiangni", body.getString("accessToken"))) {
            return haoXiangNiAnswer(null, "accessToken无效");
        }
        if ("/customer/info".equals(api)) {
            String unionId = body.getString("wechatUnionid");
            return StringUtils.isBlank(unionId) ? haoXiangNiAnswer(null, "会员不存在")
                    : haoXiangNiAnswer(Map.of("nickInfoList", List.of(Map.of("nick", "hxn-" + unionId, "platform", 1))), null);
        }
        String account = "haoxiangni:" + body.getString("nick");
        if ("/coupon/send".equals(api)) {
            if (!HXN_SHOP.equals(body.getString("shopId")) || StringUtils.isBlank(body.getString("couponCode")) || body.getJSONArray("customerNickInfo") == null) {
                return haoXiangNiAnswer(null, "券不存在");
            }
            int sent = 0;
            List<Map<String, Object>> failed = new ArrayList<>();
            for (Object member : body.getJSONArray("customerNickInfo")) {
                String nick = ((JSONObject) member).getString("nick");
                if (COUPONS.add("haoxiangni:" + nick + ":" + body.getString("couponCode"))) {
                    sent++;
                } else {
                    failed.add(Map.of("nick", nick, "failedMessage", "已领取过该券"));
                }
            }
            return haoXiangNiAnswer(Map.of("successCount", sent, "failedCount", failed.size(), "failedCustomerInfo", failed), null);
        }
        if (!HXN_ACCOUNT.equals(body.getString("integralAccount")) || account.startsWith("haoxiangni:hxn-guest")) {
            return haoXiangNiAnswer(null, "积分账户不存在");
        }
        long point = "/point/info".equals(api) ? 0 : parseLong(body.getString("point"));
        if (point < 0) {
            return haoXiangNiAnswer(null, "积分值错误");
        }
        long balance = change(account, "/point/reduce".equals(api) ? -point : point);
        return balance < 0 ? haoXiangNiAnswer(null, "积分不足") : haoXiangNiAnswer(Map.of("availPoint", balance), null);
    }

    /** The merchant's sign: the params but sign and nulls by name, k=v joined by '&', the secret after, upper MD5. */
    private static String haoXiangNiSign(JSONObject body) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(body).entrySet()) {
            Object value = entry.getValue();
            if ("sign".equals(entry.getKey()) || value == null) {
                continue;
            }
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                    .append(value instanceof CharSequence || value instanceof Number ? value.toString() : JSON.toJSONString(value));
        }
        return DigestUtils.md5Hex(text.append(HXN_SECRET).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static Map<String, Object> haoXiangNiAnswer(Object result, String error) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", error == null);
        answer.put("requestId", "hxn" + SEQUENCE.incrementAndGet());
        answer.put("msg", error == null ? "成功" : error);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> heBeiMobile(PartnerServer.Request request) {
        Map<String, String> params = request.params.containsKey("REQURL") ? request.params : JSON.parseObject(request.body, STRING_MAP);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (params == null || !HEBEI_ACCOUNT.entrySet().stream().allMatch(e -> e.getValue().equals(params.get(e.getKey())))) {
            answer.put("resultCode", "1001");
            answer.put("resultMsg", "账号或密码错误");
        } else if ("token".equals(params.get("REQURL"))) {
            answer.put("resultCode", "0");
            answer.put("resultMsg", "成功");
            answer.put("resultObj", Map.of("TOKEN", token("hebeimobile", 1800)));
        } else if (!"sendCard".equals(params.get("REQURL")) || !validToken("hebeimobile", params.get("TOKEN"))) {
            answer.put("resultCode", "1002");
            answer.put("resultMsg", "TOKEN无效");
        } else if (StringUtils.isAnyBlank(params.get("Prize_id"), params.get("MOBILE"), params.get("order_id"))) {
            answer.put("resultCode", "1003");
            answer.put("resultMsg", "参数错误");
        } else {
            return ORDERS.computeIfAbsent("hebeimobile:" + params.get("order_id"), order -> {
                Map<String, Object> done = new LinkedHashMap<>();
                done.put("resultCode", "0");
                done.put("resultMsg", "发放成功");
                done.put("resultObj", Map.of("cardId", "hb" + SEQUENCE.incrementAndGet(), "prizeId", params.get("Prize_id")));
                return done;
            });
        }
        return answer;
    }

    private static PartnerServer.Reply hongQi(PartnerServer.Request request) {
        if (request.path.endsWith("/protocol/openid-connect/token")) {
            Map<String, String> form = request.params;
            if (!"client_credentials".equals(form.get("grant_type")) || !"test-hongqi-auth-client".equals(form.get("client_id"))
                    || !"test-hongqi-auth-secret".equals(form.get("client_secret"))) {
                return new PartnerServer.Reply(401, "application/json", JSON.toJSONString(Map.of("error", "invalid_client", "error_description", "Invalid client credentials")));
            }
            return PartnerServer.Reply.json(Map.of("access_token", token("hongqi", 3600), "expires_in", 3600, "type", "Bearer"));
        }
        if (!validToken("hongqi", request.headers.get("authorization"))) {
            return new PartnerServer.Reply(401, "application/json", JSON.toJSONString(Map.of("error", "invalid_token")));
        }
        Map<String, String> body = JSON.parseObject(request.body, STRING_MAP);
        if (body == null || !"test-hongqi-client".equals(body.get("clientId")) || !"test-hongqi-tactics".equals(body.get("tacticsCode"))) {
            return PartnerServer.Reply.json(fail("clientId或tacticsCode错误"));
        }
        if (request.path.endsWith("/notify")) {
            return PartnerServer.Reply.text(200, checkSdkSign(body) == null ? "ok" : "fail");
        }
        if (request.path.endsWith("/virtual")) {
            // goods of the virtual credits kind carry the credits to add
            Map<String, Object> added = body.get("credits") == null ? null : sdkCredits("hongqi", body, 1);
            return PartnerServer.Reply.json(added == null || "ok".equals(added.get("status")) ? sdkVirtual("hongqi", body) : added);
        }
        return PartnerServer.Reply.json(sdkCredits("hongqi", body, request.path.endsWith("/add") ? 1 : -1));
    }

    private static Map<String, Object> huawei(PartnerServer.Request request) throws Exception {
        Map<String, String> headers = request.headers;
        String time = headers.getOrDefault("vmalltimestamp", "");
        String password = hmacSha256(HW_PASSWORD + Base64.getEncoder().encodeToString(HW_DEVICE_TYPE.getBytes(StandardCharsets.UTF_8)) + time,
                DigestUtils.sha256Hex(HW_ENCRYPT_SECRET.getBytes(StandardCharsets.UTF_8)));
        JSONObject body = JSON.parseObject(request.body);
        if (!HW_DEVICE_TYPE.equals(headers.get("vmalldevicetype")) || !HW_ACCOUNT.equals(headers.get("vmalldeviceaccount"))
                || !password.equals(headers.get("vmalldevicepassword"))) {
            return huaweiAnswer("401", "设备鉴权失败");
        }
        String openId = body == null ? null : body.getString("openId");
        if (!HW_APP_ID.equals(body == null ? null : body.getString("appId")) || StringUtils.isBlank(openId)) {
            return huaweiAnswer("400", "参数错误");
        }
        String coupon = body.containsKey("batchCode") ? body.getString("activityCode") + "," + body.getString("batchCode") : body.getString("busiCode");
        if (!body.containsKey("actCode")) {
            if (StringUtils.isBlank(coupon) || !COUPONS.add("huawei:" + openId + ":" + coupon)) {
                Map<String, Object> answer = huaweiAnswer("200001", "领券失败");
                answer.put("errorTip", "已领取过该券");
                return answer;
            }
            return huaweiAnswer("0", "领取成功");
        }
        TreeMap<String, String> signed = new TreeMap<>();
        for (String name : new String[] {"transId", "appId", "openId", "pointValue", "serviceUnit", "actCode", "timeStamp"}) {
            signed.put(name, StringUtils.defaultString(body.getString(name)));
        }
        StringBuilder text = new StringBuilder();
        signed.forEach((name, value) -> text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(value));
        Signature verifier = Signature.getInstance("SHA256withRSA/PSS");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(HW_PUBLIC_KEY))));
        verifier.update(text.toString().getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(StringUtils.defaultString(body.getString("sign"))))) {
            return huaweiAnswer("100002", "签名错误");
        }
        String actCode = body.getString("actCode");
        long points = parseLong(body.getString("pointValue"));
        if (points < 0 || !(HW_CONSUME.equals(actCode) || HW_ADD.contains(actCode))) {
            return huaweiAnswer("100003", "参数错误");
        }
        long balance = change("huawei:" + openId, HW_CONSUME.equals(actCode) ? -points : points);
        Map<String, Object> answer = huaweiAnswer(balance < 0 ? "100001" : "0", balance < 0 ? "积分不足" : "成功");
        answer.put("pointBalance", Math.max(balance, 0));
        return answer;
    }

    private static Map<String, Object> huaweiAnswer(String code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", "0".equals(code));
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    /**
     * The credits SDK's answer to a deduct (-1) or add (1) of params signed with the app's secret; an order
     * that changed the credits gets the same answer again.
     */
    private static Map<String, Object> sdkCredits(String merchant, Map<String, String> params, int direction) {
        String error = checkSdkSign(params);
        long credits = parseLong(params.get("credits"));
        if (error != null || StringUtils.isAnyBlank(params.get("uid"), params.get("orderNum")) || credits < 0) {
            return fail(error == null ? "参数错误" : error);
        }
        String order = merchant + (direction < 0 ? ":sub:" : ":add:") + params.get("orderNum");
        synchronized (ORDERS) {
            Map<String, Object> done = ORDERS.get(order);
            if (done != null) {
                return done;
            }
            long balance = change(merchant + ":" + params.get("uid"), direction * credits);
            if (balance < 0) {
                return fail("积分不足");
            }
            done = new LinkedHashMap<>();
            done.put("status", "ok");
            done.put("bizId", merchant + SEQUENCE.incrementAndGet());
            done.put("credits", balance);
            ORDERS.put(order, done);
            return done;
        }
    }

    /** The credits SDK's answer to a virtual goods order of params signed with the app's secret. */
    private static Map<String, Object> sdkVirtual(String merchant, Map<String, String> params) {
        String error = checkSdkSign(params);
        if (error != null || StringUtils.isAnyBlank(params.get("uid"), params.get("orderNum"))) {
            return fail(error == null ? "参数错误" : error);
        }
        return ORDERS.computeIfAbsent(merchant + ":virtual:" + params.get("orderNum"), order -> {
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("status", "success");
            done.put("supplierBizId", merchant + SEQUENCE.incrementAndGet());
            return done;
        });
    }

    /** null when the params are signed with the secret of their appKey, else the error. */
    private static String checkSdkSign(Map<String, String> params) {
        Map<String, String> signed = new HashMap<>(params);
        String sign = signed.remove("sign");
        String secret = APPS.get(signed.get("appKey"));
        if (secret == null) {
            return "appKey无效";
        }
        signed.put("appSecret", secret);
        return sign != null && sign.equals(SignTool.sign(signed)) ? null : "签名错误";
    }

    /** The user's credits after the change, or -1 (and no change) when they do not suffice. */
    private static synchronized long change(String account, long delta) {
        long balance = BALANCES.getOrDefault(account, START_BALANCE) + delta;
        if (balance < 0) {
            return -1;
        }
        BALANCES.put(account, balance);
        return balance;
    }

    /** realm.expiry.mac, good until expiry (ms). */
    private static String token(String realm, long seconds) {
        String claim = realm + "." + (System.currentTimeMillis() + seconds * 1000);
        return claim + "." + hmacSha256(claim, TOKEN_KEY);
    }

    private static boolean validToken(String realm, String token) {
        int mac = token == null ? -1 : token.lastIndexOf('.');
        if (mac < 0 || !token.startsWith(realm + ".")) {
            return false;
        }
        String claim = token.substring(0, mac);
        return hmacSha256(claim, TOKEN_KEY).equals(token.substring(mac + 1))
                && parseLong(claim.substring(realm.length() + 1)) > System.currentTimeMillis();
    }

    private static String hmacSha256(String text, String key) {
        return hmacSha256(text, key.getBytes(StandardCharsets.UTF_8));
    }

    private static String hmacSha256(String text, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Hex.encodeHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> fail(String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "fail");
        result.put("errorMessage", errorMessage);
        return result;
    }

    /** -1 for a missing or non-numeric value. */
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
