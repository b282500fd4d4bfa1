// Part of the stand-in partner server (see PartnerServer): the endpoints of the merchants and strategies
// that CustomServiceImpl routes to. Each checks the request's signature with the keys the program's
// settings hold for it (application.properties) and keeps its users' points in
// memory, each user starting with START_BALANCE; an order number changes the points once.
// - /disu: token (GET, appKey and appSecret; the token is derived from them), integral/change (form; type 1
//   adds, 2 deducts), integral/balance
// - /jingdong: points/consume (JSON signed as the credits SDK signs, negative points deduct), points/get
// - /hunanliantong/aop: a benefit grant, HMAC-SHA1 over the query and the JSON body, MD5 head token
// - /puhui: a coupon grant, AES body {"value"} and MD5-signed headers; the answer is AES too
// - /unionpay/credits/jidian: add (getSource) or deduct (costSource), SHA256withRSA over the params with the
//   3DES-decrypted pointAt
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

final class StrategyEndpoints {

    private static final long START_BALANCE = 1000;

    private static final String DISU_APP_KEY = "test-disu-appkey";
    private static final String DISU_APP_SECRET = "test-disu-secret";
    /** JingDong's apps: appKey to appSecret. */
    private static final Map<String, String> JD_APPS = Map.of("test-jingdong-appkey", "test-jingdong-secret");
    private static final String HN_APP_KEY = "test-hn-appkey";
    private static final String HN_SIGN_KEY = "test-hn-signkey";
    private static final String PUHUI_AES_SECRET = "b6e4743173aaa557eb7b86823f9d2695";
    private static final String PUHUI_MD5_SECRET = "test-puhui-md5-secret";
    private static final String JIDIAN_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArw48Z8H2yK5HbjD+GBPYP/8trrlQn069XjuIKS1Y2/PRvEImg7haAadDTMxa/DEjJWWRahTbETiWhaLIheCd6lCe3PHOHlGJS5FKv7Rk6Gli2BaPNJm+5lGLOOuwf6RcBdACfXnxAcI4lgIvqeV1TH5RyVAKajOI1rwfPKqjeOz9hLn5/pbAMzrHCd088P24pDKlCENDnV23QWMpjZWSVVLQ8UpSQ4xalNLGo4fQAJU/Y7qZrm7f6f4HixkpchvRVVr0wHR4FRj5lktb2F8p9DskbReKkApdOZ9VSERbm25Z5k5pvaJmZLYBh7UAflWrdMhv6NGrzZi3aIdW3iTJQwIDAQAB";
    /** UnionPay credits apps: unionAppId to the shared 3DES key. */
    private static final Map<String, String> JIDIAN_KEYS = Map.of("test-unionpaycredits-union", "41e8589237b0d2c0eed0fd9309ac8b723534c9dc38259a29");

    /**
     * Balances and handled orders live only in this process, so a restart puts every account back
     * to START_BALANCE and lets an old order number change points again, whereas a partner's own
     * points service keeps both.
     */
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, Object> ORDERS = new ConcurrentHashMap<>();

    private StrategyEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/disu", StrategyEndpoints::disu);
        partner.register("/jingdong", StrategyEndpoints::jingDong);
        partner.register("/hunanliantong/aop", request -> PartnerServer.Reply.json(huNanLianTong(request)));
        partner.register("/puhui", request -> PartnerServer.Reply.json(puhui(request)));
        partner.register("/unionpay/credits/jidian", request -> PartnerServer.Reply.json(jiDian(JSON.parseObject(request.body))));
    }

    private static PartnerServer.Reply disu(PartnerServer.Request request) {
        Map<String, String> p = request.params;
        String disuToken = DigestUtils.md5Hex(DISU_APP_KEY + ":" + DISU_APP_SECRET);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (request.path.endsWith("/token")) {
            boolean known = DISU_APP_KEY.equals(p.get("appKey")) && DISU_APP_SECRET.equals(p.get("appSecret"));
            answer.put("getToken_response", known ? Map.of("token", disuToken) : Map.of("result", "0", "cause", "appKey错误"));
            return PartnerServer.Reply.json(answer);
        }
        String account = "disu:" + p.get("unionid");
        if (!disuToken.equals(p.get("token")) || StringUtils.isBlank(p.get("unionid"))) {
            answer.put(request.path.endsWith("/balance") ? "integralBalance_response" : "integralChange_response",
                    Map.of("result", "0", "cause", "token无效"));
        } else if (request.path.endsWith("/balance")) {
            answer.put("integralBalance_response", Map.of("result", "14008",
                    "integralBalance", Map.of("accumulatPoints", String.valueOf(BALANCES.getOrDefault(account, START_BALANCE)))));
        } else {
            int direction = "1".equals(p.get("type")) ? 1 : -1;
            Long balance = change(account, "disu:" + p.get("integralFlow"), direction * Long.parseLong(p.get("integral")));
            answer.put("integralChange_response", balance == null ? Map.of("result", "0", "cause", "积分不足")
                    : Map.of("result", "1", "balanceAmount", String.valueOf(balance)));
        }
        return PartnerServer.Reply.json(answer);
    }

    private static PartnerServer.Reply jingDong(PartnerServer.Request request) {
        Map<String, String> p = JSON.parseObject(request.body, new com.alibaba.fastjson.TypeReference<Map<String, String>>() {
        });
        Map<String, Object> answer = new LinkedHashMap<>();
        String secret = JD_APPS.get(p.get("appKey"));
        Map<String, String> signed = new HashMap<>(p);
        signed.remove("sign");
        signed.put("appSecret", secret);
        String account = "jd:" + p.get("venderId") + ":" + p.get("shopId") + ":" + p.get("uid");
        if (secret == null || !SignTool.sign(signed).equals(p.get("sign"))) {
            answer.put("success", false);
            answer.put("desc", "签名错误");
        } else if (request.path.endsWith("/points/get")) {
            answer.put("success", true);
            answer.put("data", BALANCES.getOrDefault(account, START_BALANCE));
        } else {
            Long balance = change(account, "jd:" + p.get("businessId"), Long.parseLong(p.get("points")));
            answer.put("success", true);
            answer.put("data", balance != null);
            answer.put("desc", balance != null ? "" : "积分不足");
        }
        return PartnerServer.Reply.json(answer);
    }

    private static Map<String, Object> huNanLianTong(PartnerServer.Request request) throws Exception {
        Map<String, String> signed = new TreeMap<>(request.params);
        String sign = signed.remove("sign");
        signed.put("content", request.body);
        StringBuilder text = new StringBuilder(HN_APP_KEY);
        signed.forEach((key, value) -> text.append(key).append(value));
        text.append(HN_APP_KEY);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HN_APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Hex.encodeHexString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase();
        JSONObject content = JSON.parseObject(request.body);
        JSONObject head = content.getJSONObject("head");
        Map<String, String> headFields = new TreeMap<>(head.toJavaObject(Map.class));
        String token = headFields.remove("token");
        StringBuilder headText = new StringBuilder();
        headFields.forEach((key, value) -> headText.append(key).append('=').append(value).append('&'));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!expected.equals(sign) || !DigestUtils.md5Hex(headText + HN_SIGN_KEY).equals(token)) {
            answer.put("respCode", "10001");
            answer.put("respDesc", "签名错误");
            return answer;
        }
        JSONObject body = content.getJSONObject("body");
        String benefitId = body.getJSONArray("rights").getJSONObject(0).getString("benefitId");
        boolean granted = StringUtils.isNoneBlank(benefitId, body.getString("beneficiary"))
                && ORDERS.putIfAbsent("hn:" + body.getString("orderId"), benefitId) == null;
        answer.put("respCode", "00000");
        answer.put("respDesc", "成功");
        answer.put("result", Map.of("body", granted ? Map.of("rspCode", "0000", "rspDesc", "发放成功") : Map.of("rspCode", "2001", "rspDesc", "重复或无效订单")));
        return answer;
    }

    private static Map<String, String> puhui(PartnerServer.Request request) throws Exception {
        Map<String, String> headers = new TreeMap<>();
        for (String name : new String[] {"channelId", "timestamp", "serialNo"}) {
            headers.put(name, request.headers.get(name.toLowerCase()));
        }
        StringBuilder text = new StringBuilder();
        headers.forEach((key, value) -> text.append(text.length() > 0 ? "&" : "").append(key).append('=').append(value));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!DigestUtils.md5Hex(text + PUHUI_MD5_SECRET).equals(request.headers.get("sign"))) {
            answer.put("code", 40001);
            answer.put("message", "签名错误");
        } else {
            String plain = URLDecoder.decode(aes(Cipher.DECRYPT_MODE, JSON.parseObject(request.body).getString("value")), "UTF-8");
            JSONObject grant = JSON.parseObject(plain);
            boolean ok = StringUtils.isNoneBlank(grant.getString("couponId"), grant.getString("phone"))
                    && ORDERS.putIfAbsent("puhui:" + headers.get("serialNo"), plain) == null;
            answer.put("code", ok ? 20000 : 40002);
            answer.put("message", ok ? "成功" : "参数错误或流水号重复");
        }
        return Map.of("value", aes(Cipher.ENCRYPT_MODE, URLEncoder.encode(JSON.toJSONString(answer), "UTF-8")));
    }

    private static Map<String, String> jiDian(JSONObject p) throws Exception {
        Map<String, String> answer = new LinkedHashMap<>();
        String key = JIDIAN_KEYS.get(p.getString("appId"));
        if (key == null) {
            answer.put("resp", "01");
            answer.put("msg", "appId无效");
            return answer;
        }
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decodeHex(key), "DESede"));
        String points = new String(des.doFinal(Hex.decodeHex(p.getString("pointAt"))), StandardCharsets.UTF_8);
        Map<String, String> signed = new TreeMap<>();
        p.forEach((name, value) -> {
            if (!"signature".equals(name) && value != null && !"".equals(value)) {
                signed.put(name, "pointAt".equals(name) ? points : value.toString());
            }
        });
        StringBuilder text = new StringBuilder();
        signed.forEach((name, value) -> text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(value));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(JIDIAN_OUR_PUBLIC))));
        verifier.update(text.toString().getBytes(StandardCharsets.UTF_8));
        if (StringUtils.isBlank(p.getString("openId")) || !verifier.verify(Base64.getDecoder().decode(p.getString("signature")))) {
            answer.put("resp", "01");
            answer.put("msg", "签名错误");
            return answer;
        }
        int direction = p.containsKey("getSource") ? 1 : -1;
        Long balance = change("jidian:" + p.getString("openId"), "jidian:" + p.getString("transSeqId"), direction * Long.parseLong(points));
        answer.put("resp", balance == null ? "02" : "00");
        answer.put("msg", balance == null ? "积分不足" : "成功");
        return answer;
    }

    /**
     * Changes the account's points by delta once per order; the balance after it, or null when a deduction
     * exceeds the balance.
     */
    private static synchronized Long change(String account, String order, long delta) {
        Object done = ORDERS.get(order);
        if (done != null) {
            return (Long) done;
        }
        long balance = BALANCES.getOrDefault(account, START_BALANCE) + delta;
        if (balance < 0) {
            return null;
        }
        BALANCES.put(account, balance);
        ORDERS.put(order, balance);
        return balance;
    }

    private static String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(PUHUI_AES_SECRET.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
