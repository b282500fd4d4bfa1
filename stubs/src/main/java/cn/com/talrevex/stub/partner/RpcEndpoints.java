// Part of the stand-in partner server (see PartnerServer): the partners of the rpc jobs. The CMB front
// machine, the Tailong bank gateway (SM2/SM3/SM4 envelopes, tokens it issues), the Mingyu hotel member
// service (login tokens it issues), the new supplier's token service (signed token requests, tokens it
// issues and refreshes) and WeChat Pay (MD5-signed XML orders, OAuth code exchange).
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.stub.partner.PartnerServer.Reply;
import cn.com.talrevex.stub.partner.PartnerServer.Request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zjtlcb.fcloud.utils.MD5Util;
import com.zjtlcb.fcloud.utils.SM2Util;
import com.zjtlcb.fcloud.utils.SM3Util;
import com.zjtlcb.fcloud.utils.SM4Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RpcEndpoints {

    // Tailong bank: its SM2 private key, the merchant's SM2 public key, and the shared app secret.
    private static final String TL_APP_ID = "test-tailong-appid";
    private static final String TL_APP_SECRET = "test-tailong-secret";
    private static final String TL_BANK_PRIVATE_KEY = "d20e5e29c416ee972c95d9fb3d8e8486efa48729396c22167a8d2c455a2a7040";
    private static final String TL_MERCHANT_PUBLIC_KEY = "042b64d3c41f465deff33e7b40bb675c302dc6e91fbc6de5fa0192ef53e58ecf4edd61e7f85840863ab264d5a9a213f833de2abdc9b3717b742cf22d9fc98e324d";

    // The new supplier's one client.
    private static final String MNG_APP_KEY = "test-newmng-appkey";
    private static final String MNG_APP_SECRET = "test-newmng-secret";

    // WeChat Pay: merchant id -> API key, and official account app id -> app secret.
    private static final Map<String, String> WX_MERCHANT_KEYS = Map.of("test-wxpay-mch", "test-wxpay-key");
    private static final Map<String, String> WX_APP_SECRETS = Map.of("test-wxpay-appid", "test-wxpay-appsecret");

    private static final Set<String> TL_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> MINGYU_TOKENS = new ConcurrentHashMap<>();
    private static final Set<String> MNG_REFRESH_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, String>> WX_ORDERS = new ConcurrentHashMap<>();
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis() % 100000000L);

    private RpcEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/cmb/machine", RpcEndpoints::cmbMachine);
        partner.register("/tailong", RpcEndpoints::tailong);
        partner.register("/mingyu/login", RpcEndpoints::mingyuLogin);
        partner.register("/mingyu/user/info", RpcEndpoints::mingyuUserInfo);
        partner.register("/newmng/token", RpcEndpoints::newMngToken);
        partner.register("/wxpay/pay", RpcEndpoints::wxPay);
        partner.register("/wxpay/sns/oauth2/access_token", RpcEndpoints::wxOauth);
    }

    // ---- CMB front machine: {"request":{"head":{funcode,reqid,userid},"body":{...}}} ----

    private static Reply cmbMachine(Request request) {
        JSONObject head = new JSONObject();
        JSONObject answer = new JSONObject();
        JSONObject req;
        try {
            req = JSON.parseObject(request.body).getJSONObject("request");
        } catch (Exception e) {
            req = null;
        }
        JSONObject reqHead = req == null ? null : req.getJSONObject("head");
        if (reqHead == null || reqHead.getString("funcode") == null || reqHead.getString("reqid") == null) {
            head.put("resultcode", "CSAC0001");
            head.put("resultmsg", "报文格式错误：缺少 request.head.funcode 或 reqid");
        } else {
            head.putAll(reqHead);
            head.put("resultcode", "SUC0000");
            head.put("resultmsg", "");
            head.put("bizserno", String.valueOf(SERIAL.incrementAndGet()));
            answer.put("body", req.get("body"));
        }
        answer.put("head", head);
        return Reply.json(new JSONObject().fluentPut("response", answer));
    }

    // ---- Tailong bank gateway ----

    private static Reply tailong(Request request) throws Exception {
        String serviceId = request.path.substring("/tailong/".length());
        if ("_push".equals(serviceId)) {
            return Reply.json(tailongPush(request.body));
        }
        JSONObject req = JSON.parseObject(request.body);
        if (!TL_APP_ID.equals(req.getString("appID"))) {
            return tailongError("E00001", "appID不存在");
        }
        String randomKey;
        try {
            randomKey = SM2Util.decryptByPrivateKey(req.getString("sm2EncryptData"), TL_BANK_PRIVATE_KEY);
        } catch (Exception e) {
            return tailongError("E00002", "sm2EncryptData解密失败");
        }
        if (!SM2Util.verifyByPublicKey(req.getString("sm2Sign"), TL_MERCHANT_PUBLIC_KEY, TL_APP_ID, randomKey)) {
            return tailongError("E00003", "SM2验签失败");
        }
        String seqNO = req.getString("seqNO");
        if ("approveDev".equals(serviceId)) {
            String random = req.getString("random");
            if (!SM3Util.verify(random + seqNO + TL_APP_SECRET + randomKey, req.getString("sign"))) {
                return tailongError("E00004", "报文一致性校验失败");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            TL_TOKENS.add(token);
            JSONObject rsp = tailongEnvelope(token);
            rsp.put("seqNO", seqNO);
            rsp.put("random", random);
            rsp.put("sign", SM3Util.sign(random + seqNO + token + TL_APP_SECRET));
            return Reply.json(rsp);
        }
        String token = req.getString("appAccessToken");
        if (!TL_TOKENS.contains(token)) {
            return tailongError("E00005", "appAccessToken无效");
        }
        String reqData;
        try {
            reqData = SM4Util.decrypt(req.getString("reqData"), seqNO + token + TL_APP_SECRET + randomKey);
        } catch (Exception e) {
            return tailongError("E00006", "reqData解密失败");
        }
        if (!SM3Util.verify(reqData + seqNO + TL_APP_SECRET + randomKey, req.getString("sign"))) {
            return tailongError("E00004", "报文一致性校验失败");
        }
        // The service's answer: the request's head with the service id and a result, and its body.
        JSONObject data = JSON.parseObject(reqData);
        JSONObject head = data.getJSONObject("head") == null ? new JSONObject() : data.getJSONObject("head");
        head.put("serviceId", serviceId);
        head.put("errorCode", "000000");
        head.put("tranSeqNo", String.valueOf(SERIAL.incrementAndGet()));
        data.put("head", head);
        return Reply.json(tailongSealed("rspData", data.toJSONString(), seqNO, token));
    }

    /** A message the bank sends the merchant, its reqData the posted JSON. */
    private static JSONObject tailongPush(String content) throws Exception {
        String token = TL_TOKENS.stream().findFirst().orElseGet(() -> {
            String t = UUID.randomUUID().toString().replace("-", "");
            TL_TOKENS.add(t);
            return t;
        });
        String seqNO = String.valueOf(System.currentTimeMillis());
        JSONObject msg = tailongSealed("reqData", content, seqNO, token);
        msg.put("appID", TL_APP_ID);
        msg.put("appAccessToken", token);
        msg.put("signMethod", "SM3");
        msg.put("encryptMethod", "SM4");
        return msg;
    }

    /** data SM4-encrypted under a fresh key, the key SM2-encrypted to the merchant and signed by the bank. */
    private static JSONObject tailongSealed(String field, String data, String seqNO, String token) throws Exception {
        String key = MD5Util.md5_(UUID.randomUUID().toString());
        JSONObject msg = tailongEnvelope(key);
        msg.put("errorCode", "000000");
        msg.put("seqNO", seqNO);
        msg.put(field, SM4Util.encrypt(data, seqNO + token + TL_APP_SECRET + key));
        msg.put("sign", SM3Util.sign(data + seqNO + TL_APP_SECRET + key));
        return msg;
    }

    private static JSONObject tailongEnvelope(String secret) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("errorCode", "000000");
        msg.put("errorMsg", "交易成功");
        msg.put("sm2EncryptData", SM2Util.encryptByPublicKey(secret, TL_MERCHANT_PUBLIC_KEY));
        msg.put("sm2Sign", SM2Util.signByPrivateKey(secret, TL_BANK_PRIVATE_KEY, TL_APP_ID));
        return msg;
    }

    private static Reply tailongError(String code, String message) {
        return Reply.json(new JSONObject().fluentPut("errorCode", code).fluentPut("errorMsg", message));
    }

    // ---- Mingyu hotel: a member logs in with a mobile number and gets a token; user info by token ----

    private static Reply mingyuLogin(Request request) {
        String mobile = request.params.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return Reply.json(new JSONObject().fluentPut("success", false).fluentPut("code", "400").fluentPut("msg", "手机号格式错误"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        MINGYU_TOKENS.put(token, mobile);
        return Reply.json(new JSONObject().fluentPut("success", true).fluentPut("code", "200")
                .fluentPut("data", new JSONObject().fluentPut("token", token)));
    }

    private static Reply mingyuUserInfo(Request request) {
        String mobile = request.params.get("token") == null ? null : MINGYU_TOKENS.get(request.params.get("token"));
        if (mobile == null) {
            return Reply.json(new JSONObject().fluentPut("success", false).fluentPut("code", "401").fluentPut("msg", "token无效或已过期"));
        }
        JSONObject member = new JSONObject();
        member.put("memberNo", "MY" + mobile.substring(3));
        member.put("mobile", mobile);
        return Reply.json(new JSONObject().fluentPut("success", true).fluentPut("code", "200").fluentPut("data", member));
    }

    // ---- New supplier token service: sign = MD5(appKey:appSecret:timestamp) upper case ----

    private static Reply newMngToken(Request request) {
        JSONObject req = JSON.parseObject(request.body);
        String expected = DigestUtils.md5Hex(MNG_APP_KEY + ":" + MNG_APP_SECRET + ":" + req.getString("timestamp")).toUpperCase();
        if (!MNG_APP_KEY.equals(req.getString("appKey")) || !expected.equals(req.getString("sign"))) {
            return Reply.json(new JSONObject().fluentPut("success", false).fluentPut("code", 401).fluentPut("message", "appKey或签名错误"));
        }
        if (request.path.endsWith("/refresh") && !MNG_REFRESH_TOKENS.remove(String.valueOf(req.getString("refreshToken")))) {
            return Reply.json(new JSONObject().fluentPut("success", false).fluentPut("code", 402).fluentPut("message", "refreshToken无效"));
        }
        String accessToken = "at-" + UUID.randomUUID().toString().replace("-", "");
        String refreshToken = "rt-" + UUID.randomUUID().toString().replace("-", "");
        MNG_REFRESH_TOKENS.add(refreshToken);
        JSONObject result = new JSONObject().fluentPut("access_token", accessToken).fluentPut("refresh_token", refreshToken)
                .fluentPut("expires_in", 7200);
        return Reply.json(new JSONObject().fluentPut("success", true).fluentPut("code", 200).fluentPut("result", result));
    }

    // ---- WeChat Pay (XML, sign = MD5(sorted k=v&...&key=API key) upper case) ----

    private static Reply wxPay(Request request) throws Exception {
        Map<String, String> req = wxParse(request.body);
        String key = WX_MERCHANT_KEYS.get(req.get("mch_id"));
        if (key == null) {
            return wxReply(null, Map.of("return_code", "FAIL", "return_msg", "mch_id参数错误"));
        }
        // The sign is always recomputed with MD5 and any sign_type is ignored. A request that
        // WeChat Pay would verify as HMAC-SHA256 (sign_type=HMAC-SHA256) therefore fails here with
        // the signature error.
        if (!wxSign(req, key).equals(req.get("sign"))) {
            return wxReply(null, Map.of("return_code", "FAIL", "return_msg", "签名错误"));
        }
        Map<String, String> rsp = new LinkedHashMap<>();
        rsp.put("return_code", "SUCCESS");
        rsp.put("return_msg", "OK");
        rsp.put("appid", req.get("appid"));
        rsp.put("mch_id", req.get("mch_id"));
        rsp.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        // Orders are found only by mch_id and out_trade_no. WeChat Pay's orderquery also accepts
        // transaction_id in place of out_trade_no. A query that sends only transaction_id builds
        // the key "test-wxpay-mch/null" here and gets ORDERNOTEXIST.
        String orderKey = req.get("mch_id") + "/" + req.get("out_trade_no");
        Map<String, String> order = WX_ORDERS.get(orderKey);
        // Only out_trade_no and a positive whole total_fee are checked here. WeChat Pay's
        // unifiedorder also requires body, nonce_str, spbill_create_ip, notify_url and trade_type,
        // but this stub accepts an order that lacks any of them.
        if (request.path.endsWith("/unifiedorder")) {
            if (req.get("out_trade_no") == null || req.get("total_fee") == null || !req.get("total_fee").matches("[1-9]\\d*")) {
                rsp.put("result_code", "FAIL");
                rsp.put("err_code", "PARAM_ERROR");
            } else {
                if (order == null) {
                    order = new LinkedHashMap<>();
                    order.put("prepay_id", "wx" + SERIAL.incrementAndGet());
                    order.put("total_fee", req.get("total_fee"));
                    // Nothing in this stub ever moves trade_state on from NOTPAY, so orderquery
                    // reports NOTPAY for every order it knows. WeChat Pay reports SUCCESS once the
                    // payer has paid.
                    order.put("trade_state", "NOTPAY");
                    WX_ORDERS.put(orderKey, order);
                }
                rsp.put("result_code", "SUCCESS");
                rsp.put("trade_type", req.get("trade_type"));
                // For trade_type NATIVE, WeChat Pay also answers with a code_url, which this stub
                // never includes.
                rsp.put("prepay_id", order.get("prepay_id"));
            }
        } else if (request.path.endsWith("/orderquery")) {
            if (order == null) {
                rsp.put("result_code", "FAIL");
                rsp.put("err_code", "ORDERNOTEXIST");
            } else {
                rsp.put("result_code", "SUCCESS");
                rsp.put("out_trade_no", req.get("out_trade_no"));
                rsp.put("total_fee", order.get("total_fee"));
                rsp.put("trade_state", order.get("trade_state"));
            }
        } else {
            return Reply.text(404, "no WeChat Pay api at " + request.path);
        }
        return wxReply(key, rsp);
    }

    private static Reply wxOauth(Request request) {
        String appid = request.params.get("appid");
        String code = request.params.get("code");
        if (appid == null || !Objects.equals(WX_APP_SECRETS.get(appid), request.params.get("secret"))) {
            return Reply.json(new JSONObject().fluentPut("errcode", 40125).fluentPut("errmsg", "invalid appsecret"));
        }
        // Any non-empty code is accepted, any number of times. WeChat's OAuth code can be used
        // only once and expires after five minutes. Here the same appid and code always give the
        // same openid, the first 27 hex digits of MD5("appid:code") after an "o".
        if (code == null || code.isEmpty()) {
            return Reply.json(new JSONObject().fluentPut("errcode", 41008).fluentPut("errmsg", "missing code"));
        }
        // WeChat's answer to this exchange also carries a refresh_token, which this reply omits.
        JSONObject rsp = new JSONObject();
        rsp.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        rsp.put("expires_in", 7200);
        rsp.put("openid", "o" + DigestUtils.md5Hex(appid + ":" + code).substring(0, 27));
        rsp.put("scope", "snsapi_base");
        return Reply.json(rsp);
    }

    private static String wxSign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(params).forEach((k, v) -> {
            if (!"sign".equals(k) && v != null && !v.isEmpty()) {
                text.append(k).append('=').append(v).append('&');
            }
        });
        return DigestUtils.md5Hex(text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static Map<String, String> wxParse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getChildNodes();
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        return map;
    }

    private static Reply wxReply(String key, Map<String, String> fields) {
        Map<String, String> all = new LinkedHashMap<>(fields);
        if (key != null) {
            all.put("sign", wxSign(all, key));
        }
        StringBuilder xml = new StringBuilder("<xml>");
        all.forEach((k, v) -> {
            if (v != null) {
                xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>');
            }
        });
        return new Reply(200, "text/xml;charset=utf-8", xml.append("</xml>").toString());
    }
}
