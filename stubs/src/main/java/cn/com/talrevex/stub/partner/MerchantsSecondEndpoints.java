// Part of the stand-in partner server (see PartnerServer): the endpoints of the merchants and strategies
// that CustomServiceImpl routes to. Each plays the merchant the way the program's class for
// it speaks: it checks the request with the partner's half of the keys or the
// shared secrets of application.properties, decrypts what is encrypted, keeps each user's points (START_BALANCE
// at first; an order changes them once, a repeated order answers as the first did) and what it has granted in
// memory, and answers in the merchant's form.
// - /icbcelife: coupon grant, JSON {platformCode, data: RSA-encrypted JSON}
// - /inoherb: api/token (GET appid/secret), points (JSON, ?token), coupon (JSON, MD5 token)
// - /livat: credits/sub and credits/add (JSON, MD5-signed headers; no Mobile: refused), vip/info, picm (recharge list)
// - /pingancard: token (MD5withRSA-signed GET), coins (GET, MD5 sign, the token issued here)
// - /sina: transfer (GET, MD5 sign)
// - /spdbank: coupon/send (SM4 body, SM3/SM2-signed headers both ways)
// - /suning: credits/deduct, user/info, virtual/grant (RSA2-signed, AES params, RSA-wrapped AES key)
// - /wjrcb: points and notify (XML Message/Head/Body)
// - /wufangzhai: oauth/token (form), trade/integral/reduce|award, card/info, coupon/send (JSON {access_token,
//   ciphertext}); an electronic card ("E-...") answers card/info with its membership alone
// - /zhcredits: credits (JSON, SHA-256 sign; update: DB-COMMON add, CONSUME deduct, ROLLBACK refund; query)
// - /unionpay/jidian, /unionpay/red: point and red packet grants (SHA256withRSA over the params, 3DES fields)
package cn.com.talrevex.stub.partner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.spdbccc.SM2Signature;
import com.spdbccc.SM3Digest;
import com.spdbccc.SM4Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Every endpoint shares two static maps, BALANCES and ORDERS, with keys prefixed by merchant, so
 * all state is lost when the process ends. Point changes go through change, which locks BALANCES
 * so that checking the order key, reading the balance and writing it happen as one step. If an
 * order key already holds a Long, change returns that stored balance and does not apply the delta
 * again. Most grants claim their key in ORDERS with putIfAbsent, so a repeated call gets the
 * merchant's duplicate answer.
 */
final class MerchantsSecondEndpoints {

    private static final long START_BALANCE = 1000;

    // the merchants' halves of the key pairs, and the shared keys
    private static final String SPD_OUR_PUBLIC = "041bd8797361891cc6822386a5ee23f8fdd65960e6df65a425889abcc84646751c60ca290e78045db611ad23594f3b17d1ea3656767a6c3fd69a57ae5bae6c7f86";
    private static final String SPD_PARTNER_PRIVATE = "bcef8d88f0ee32c2566fc93c9d7d41d9b7b76dd5c645dba5c53ec33dd5a1d233";
    private static final String ICBC_PARTNER_PRIVATE = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCeFzpENo0Vf6jZa0uFwd3PmRBBBfGa2js4vZUKw1v8TT+lGSCUAhg+e2CDuG/hagEWcv5VuuBKiGfpVrlI5C9IGJe+2Dm/o26yJcpPjSUSAo+StKzPpI4QJpiq8cE1Mxd02qhvK96jXh0T8WlMfdg/XOkv7NGUl8AtkOOprkeeHtJ0Ufu/RkevZI0x+/mQVBqBh+0TEb+HAsNs2B/699fOOvsS/vWYSq5lY9VaQSjFE/dUemC3LvL6UDsPOECSQSMZLiG1DHpIVX4sB8befcTHHwRfh39AFBilT0fFmiEhx+KqrgeaFIv6PVRb4T+P0+2batmC2YDrhL9gxw39cvJzNrMRCYDJidHYBYB801E5pHCaHw6PnqvMiiJ6rpxaZXwyR2SO6667xfFUZlUS+E8J8gZ5FcPAcjmtul1fO+5n0sq50UMgFLwcRbIb7nMnqcKD4aAqnrIcgImyhZaWY28/S1es2ksMcYZfpNc+ebfaIUU03qrlml/yx/V7Z3S4mqndSPJvqKVP4iuF7yFoDAVQOuACRPS3h20UJ20ZtTeCcGvPXMNZUU+inVKLimTGghiexG78oJPpG3ORoAaOPJ5MYQQlSFoRLrn5bmhneFoqlDa6BJnEPFkeEmaN8vtQGvf0aZ8PwPLn3+iUYEvQMmnD4e9YZEv3DpYJioQO52wEw1HbPSBPNQq69DNDiOKI5fo9aQqfp/R/Quz6aYpP5KifrCgeJaLLNC/IaERxH4lkBQmH4OpTGaPVqCFiM0tXGhsJvP7lF3ZqBO14JkV8z/UeG3XkJRLwBGP0xdYLN9OQOoPWsS3jSCS7vRDjSl/Gps0tK+jsRkZzqtXbOqyqustkEVkeK7Lmm32aMkm8yIMGcCEWj8NxtVbwgtZcY8u18OfGYBU2vXuCu2QlmGOzh7WIfCgE1IPgohjSjppbBqO/GCFIKXT4UjhbvdoU9QhVNJmZyq7zUHRphI5nYL+XG68/UumtXpjj8gi07Yg7PirkcRZv5bNdds+l1EHghaxn01ahcDLcZAmMFAbBcFd06oJoUMTLwEm7k7ilDr603M+em4ZOviVHfAi3kzOXJJOetb5+pJSvL0iewQ+LDwBB5dMI0jgR347oi+sbP9D174+e5vmxSDdGEohZBQgc8kgrmVNTCpbxxUou6shYWNEwccz+aat6nbU8bgBfqb7J8enR7H9nPeCKSRYZ05+L3b3qGRFWisc7AzLTMLUAdp8xHpAkiCmx4Nx1AlPTvRgiTvnQn+mnC+AMo9tdLPb3LkMTlxZtdV99ZXQtdyJyESY8v6xRSuCWCEZm7G+37/omOY15Ke9W+FXzsd8oJZGU7x8LIPy5r1cYiT02zD9WC7xGApGcOdxEJ9u2jC0c5Q5DKD95G7Z97D+gAhGKsJNMfGflQMC5N3vF0zROEebxTMPZGuePrU4w/m7dORNo8ooK1cZIDTzeIMSpG+xIDp+7Tcriymwv6JVODSOlzv2HUMFcRDD2TzOUTjRY+KOKbFESj3lNUgBNFedtmf5SpUoiHb3tlhfkYgnKSWKUkpPnpkS53mV+K2tM03D5DSY+BeH=";
    private static final String PINGAN_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxhupHMIYIpaBYvCKckCsTzPn6F6CXpMXEdS7hWp41m3fSbeFNxbEeSB+PHOBXy41XiKkXq3kbDyS6MXXoxlC/etnyUDyBFB5kX74WNCUFaDWeEU8qny8o1LI8PVA/Y6sbmrY/XfbQ04834dyLaKeo9eJlrkLh9mDH1YD/0G+7Ji+fDr0P3TOFEPGHliUu5nCGWhUXakIkbgHy6yerTz02cm/DuektnHP/efaOj11NgYDcmyej0kvpgBpg34iKftcWGVyfim40jssIlW5lAHOYQkAAm0v8w5ajFTPovtcYlTFy875v3gPSKxoJChf9cXVxMWdBcz4To6jWRpd/rSwoQIDAQAB";
    private static final String SUNING_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw/txnAdWw2pDT5oEgaSqoLPeOlC0fjYgCLbPKcug7LjXmFiOG9vb35iEj/1jIk17rLyNxjA5tTralNuS3sAlV7K+weB9yctKdpkdazTohxC0x9DRwnYJOfD+SV2UsHMCq9XHlJjQuN2HFpzw6Z3yYlJ2x+O/Q4yIefQ0sl3OYfKsWUKZzI164M6KTkfCboxIlAwrkqZvFcr3ZI4PJ2OeKvHPVAHWDCiK5DwKcfNoo78uGHamTgbxUhVjDbWfBzw58cT97S32MwQIRkh6pEM4ptUNqCcO3eK49c4ShXQOwDHRVbtZeE2fDHCbMk02AAg875iCftUFeSE8JTpW9hMrtwIDAQAB";
    private static final String SUNING_PARTNER_PRIVATE = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCvwFIbSccVehwl7b4W0JkiFD12d2hzh15p/i7XKvCkrzQU1J/LTNBmG1CDaMukHBSFb+OTfw34T1cm6mtbv6EEF39YGwMraRnTn5CSpIYICA09A+zhK4sOmZPtK9AJ6qJtRtXOOy8TrOX/D/IwiXjagplOvmDl7nQ5BQCLvH1jbJfwXwXoDXDLSkhMT91CQFtKUDUxcmwVWISMjW2LQ4/mDu1NN2tY345tZuRKoaTRFTt8mJGiVdc/OlTfgousyFKVup5idnrl0mh2ury3K4VNPnn+QFsqNHv9YqoDc2QBM5IadB6SVHFc6m8mP+s28as8seFdeBAxnALOlX5iKNGaAoTEWDKVajLGEc/MhiwhghJeN4Wre9CqDprUoYzEOzhKh9ZERkYvdrPcNB/dSca4ZEfX+VUxT1NHT+NaaRT9rZYIeGeziKeP5D+nYXtM2VyszPcH1F2Yuyd+dXqt6lcqjaNKuwurUOpyQBpQ6jLkmmhxKP8DuX+fxM2lKvegWKVpg/+EkXwbQqHuId2Jsl3kbtoMl059HcnnfOEG+/oMQExU0jKwXBEdJ3QuM5IeXGexYls/z+lPBnO6ynpIcBefG8raVqYKY+dkBpLyLLpL+0HKBlETM/tCxYf5vzrvji0D77mhiWGEeSf4aeBwlG1wlkaPCrwltmN388xJ1p2hENi3CnrpaqIE/yGPqCTt8byfQ9MHuFMHsfTn6kJDY52WWhgpjA+Y0KK49b+AudvNamZkcntOzsCIzKO7FSXAhasQqHWex1V9WhHqS0TmSWazcyN1/KPnX5OAo/XnYtsu4TGhl/Cl/TRjytGHPamLDmbLprPGkDwlu3D6c/O8KV2PneQvSVTcL71UVozI/pNBdUGGCMqk7HN9vdM1j2ScNiBWyqcMIfDhUb/9atZ+RgPNCqac3DZgmRCplJbhuM1u1K94JfN39JGlyA5q24tr4FF8uCSEjrDkmKakDNFS+LS8zINqcQYtGKoTFj2/+p1dvlhraiIpWNd4sBWHI+xRNmECCtyzPmzLjNMFO5hopVELvhZXgUNaLkFZXVBM8b9sGfzL1EHP5XmAQJEQMeTFbeKHg6j960SoJbi4TusM7DiSf11FEwgWNLC5urnTeUmlT+ffexTlBCBdNJyLVX8gFDOSO9gxpJt208GZzgXVquOkK2Wgkz0lDSgPwg2iif33Ct71pNU6UzHeIJCohJPDWQMa1NlNSbKGj637mKBhg4RLCfBuqbGXOZo//GJSqFkYXeFRVAsWxEFWLav9IxuINH9zyyvt6DC4M8CkqfMbsJCa18f/lk9zqb3xfkKOeKZt0+Z4MlLCvGR1D+lAgzlgumNegi3nbKBvEdUPp9EeAIzfT/4lGSohdogm3szmy5bTDoDl/wDQUtjDdRXHl0twRwtpeHXvnF0niWhcg3CwqkV5nLblcOM1htvvyjA9YpCJKTqvVx5NQHkDli8ZdxjOXjvaKxKKsvB42iYZm7pTAY11YoQgq4h3NlbV0WFch/HwJYZA0qpQcpDKKFXFOv95dh9qZdE21Owo3pQ+hxEDLl03IpuJMupTILEShtt=";
    private static final String JIDIAN_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAle4VIEzqnvB5Taea19YONfTgCxqImr84/wfYDij7bEVzsj/+70rQ9WTfAbgEywBw+qHtWf7VxTI4TUY6sv/qCYRVDmuwYPx6q5OkG7QhUtxSCs3zKXyszrbrJhXCufsIAvbxIgsx9Bbsyl7xQEeaIsjWpbCfA+5UxT04i2RjuSg9jWIlplRQ0sjXq+DPu7e0t6R7JJUx6hIVGbXTl4eZit7P19i/oRjx9X5//ABd4koWssExp+e3zV0Tij9VhRUcHfOGUrJJn+z57t7ROZg/AqAzFkDTqUPi/Hw9p6AZwHmTTEOMOgAbx3I0cesPudoY2xfsxRBsDYEnoYrhVR+l8QIDAQAB";
    private static final String JIDIAN_3DES = "6f4862d6191aa9292b1b16067f10c24525396ff00191f820";
    private static final String RED_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxKBK9EDB88EKuXIpe5hXQTAeuomBgJVP0vQJsGs/aLsAjvPi7ht7TcZU3BymGfP0+H5eKN8zgwtw1P9msO7oAjAbn3EiTExeb9aAgshPrn/mWM5Mm/MR4jMQtoCig/C8PomdWX9kY/pSrEn5pFksvrsNp2jQoNsOHRS2m+aXdJ9Zfp+SwdNQG39d21s+xgSjmSC5aTM/OpZHHX2xL6gwvGRcHp+2+BzKCvUKvbR8ehuIgnseiMxcCqdrXZ7dkoYMfMiTUxauaX5g1z+faEHw2+iiB8Q3dvjRWldvtFxFa+Bger2Xvj1mqQq2bdGlYeHJOYac1WISsAef6RIx1d0KHwIDAQAB";
    private static final String RED_3DES = "d6c27f999de310b64ecff4d99b823360edb40a5f1d9e6b3c";
    private static final String SPD_SM4 = "fc3c1f743bdfc06396d6f694c68d175b";
    private static final String SPD_CLIENT_ID = "test-spdbank-client";

    // the shared secrets of application.properties
    private static final String ICBC_PLATFORM = "test-icbcelife-platform";
    private static final String INOHERB_APP_ID = "test-inoherb-appid";
    private static final String INOHERB_SECRET = "test-inoherb-secret";
    private static final String INOHERB_THIRD_PARTY_SECRET = "test-inoherb-thirdparty-secret";
    /** Livat: AppID to its public and private key. */
    private static final Map<String, String[]> LIVAT_APPS = Map.of("test-livat-appid", new String[]{"test-livat-public", "test-livat-private"});
    private static final String PINGAN_CHANNEL = "test-pingancard-channel";
    private static final String PINGAN_INTERFACE_KEY = "test-pingancard-interface-key";
    private static final String SINA_SOURCE = "test-sina-source";
    private static final String SINA_SECRET = "test-sina-secret";
    private static final String SUNING_APP_ID = "test-suning-appid";
    private static final String WFZ_CLIENT_ID = "test-wufangzhai-client";
    private static final String WFZ_CLIENT_SECRET = "test-wufangzhai-secret";
    /** WuFangZhai's member accounts: username to password. */
    private static final Map<String, String> WFZ_ACCOUNTS = Map.of("test-wufangzhai-user", "test-wufangzhai-password",
            "test-wufangzhai-user-1024", "test-wufangzhai-password-1024");
    private static final String ZH_PARTNER = "TESTZH";
    private static final String ZH_SALT = "test-zh-salt";
    private static final String ZH_UPDATE = "test-zh-update";
    private static final String ZH_QUERY = "test-zh-query";

    /** Points per merchant and user. */
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();
    /** What an order already did: the balance it left, or what was granted for it. */
    private static final Map<String, Object> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> PINGAN_TOKENS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

    private MerchantsSecondEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/icbcelife", request -> PartnerServer.Reply.json(icbcElife(JSON.parseObject(request.body))));
        partner.register("/inoherb", request -> PartnerServer.Reply.json(inoherb(request)));
        partner.register("/livat", request -> PartnerServer.Reply.json(livat(request)));
        partner.register("/pingancard", request -> PartnerServer.Reply.json(pinganCard(request)));
        partner.register("/sina", request -> PartnerServer.Reply.json(sina(request.params)));
        partner.register("/spdbank", MerchantsSecondEndpoints::spdBank);
        partner.register("/suning", request -> PartnerServer.Reply.json(suning(request)));
        partner.register("/wjrcb", request -> new PartnerServer.Reply(200, "text/xml;charset=utf-8", wjrcb(request.body)));
        partner.register("/wufangzhai", request -> PartnerServer.Reply.json(wuFangZhai(request)));
        partner.register("/zhcredits", request -> PartnerServer.Reply.json(zhCredits(JSON.parseObject(request.body))));
        partner.register("/unionpay/jidian", request -> PartnerServer.Reply.json(unionPay("unionjidian", JSON.parseObject(request.body), JIDIAN_OUR_PUBLIC, JIDIAN_3DES)));
        partner.register("/unionpay/red", request -> PartnerServer.Reply.json(unionPay("unionred", JSON.parseObject(request.body), RED_OUR_PUBLIC, RED_3DES)));
    }

    private static JSONObject icbcElife(JSONObject request) throws Exception {
        if (!ICBC_PLATFORM.equals(request.getString("platformCode"))) {
            return json("code", 401, "msg", "平台编码错误");
        }
        JSONObject data = JSON.parseObject(new String(rsaDecrypt(ICBC_PARTNER_PRIVATE, request.getString("data")), StandardCharsets.UTF_8));
        if (StringUtils.isBlank(data.getString("mobile")) || !positive(data.getString("deductAmount"))) {
            return json("code", 400, "msg", "立减金金额或手机号错误");
        }
        Object coupon = ORDERS.computeIfAbsent("icbc:" + data.getString("outOrderNo"), k -> "ICBC" + SEQ.incrementAndGet());
        return json("code", 200, "msg", "发放成功", "data", json("couponDetailNo", coupon));
    }

    private static JSONObject inoherb(PartnerServer.Request request) {
        String token = DigestUtils.md5Hex(INOHERB_APP_ID + ":" + INOHERB_SECRET + ":" + LocalDate.now());
        if (request.path.endsWith("/api/token")) {
            boolean known = INOHERB_APP_ID.equals(request.params.get("appid")) && INOHERB_SECRET.equals(request.params.get("secret"));
            return known ? json("errcode", 0, "errmsg", "ok", "result", json("token", token)) : json("errcode", 40013, "errmsg", "appid或secret错误");
        }
        JSONObject body = JSON.parseObject(request.body);
        if (request.path.endsWith("/coupon")) {
            String expected = DigestUtils.md5Hex(INOHERB_THIRD_PARTY_SECRET + body.getString("timestamp")).toUpperCase();
            if (!expected.equals(body.getString("token"))) {
                return json("status", 0, "msg", "签名错误");
            }
            if (!positive(body.getString("money"))) {
                return json("status", 0, "refusereason", "券面额错误");
            }
            ORDERS.put("inoherb:coupon:" + body.getString("unionId") + ":" + body.getString("activityId"), body.getString("cardId"));
            return json("status", 1, "msg", "发券成功");
        }
        if (!token.equals(request.params.get("token"))) {
            return json("errcode", 40001, "errmsg", "access_token无效");
        }
        Long total = change("inoherb:" + body.getString("unionid"), Long.parseLong(body.getString("changePoint")), "inoherb:" + body.getString("changeId"));
        return total == null ? json("errcode", 41001, "errmsg", "积分不足") : json("errcode", 0, "errmsg", "ok", "result", json("totalPoint", total));
    }

    private static JSONObject livat(PartnerServer.Request request) {
        String[] keys = LIVAT_APPS.get(request.headers.get("appid"));
        String time = request.headers.get("timestamp");
        if (keys == null || !keys[0].equals(request.headers.get("publickey"))
                || !livatSign(keys, time, request.body).equals(request.headers.get("sign"))) {
            return json("Code", 0, "Message", "签名错误");
        }
        JSONObject body = JSON.parseObject(request.body);
        if (request.path.endsWith("/picm")) {
            JSONObject user = body.getJSONArray("UserList").getJSONObject(0);
            boolean first = ORDERS.putIfAbsent("livat:picm:" + user.getString("BussinessID"), user.getString("PICMID")) == null;
            JSONObject result = first ? json("IsSuccess", true, "Code", 1, "BussinessID", user.getString("BussinessID"))
                    : json("IsSuccess", false, "Code", 0, "FailReason", "该业务单已充值");
            JSONArray data = new JSONArray();
            data.add(result);
            return json("Code", 1, "Message", "成功", "Data", data);
        }
        if (StringUtils.isBlank(body.getString("Mobile"))) {
            return json("Code", 0, "Message", "会员不存在");
        }
        String user = "livat:" + body.getString("Mobile");
        if (request.path.endsWith("/vip/info")) {
            return json("Code", 1, "Message", "成功", "Data", json("Mobile", body.getString("Mobile"), "Score", balance(user)));
        }
        long score = Long.parseLong(body.getString("Score"));
        Long left = change(user, request.path.endsWith("/credits/sub") ? -score : score, "livat:" + body.getString("TransID"));
        return left == null ? json("Code", 0, "Message", "积分不足") : json("Code", 1, "Message", "成功", "Data", json("Score", left));
    }

    private static String livatSign(String[] keys, String time, String body) {
        String text = "{publicKey:" + keys[0] + ",timeStamp:" + time + ",data:" + body + ",privateKey:" + keys[1] + "}";
        return DigestUtils.md5Hex(text).substring(8, 24).toUpperCase();
    }

    private static JSONObject pinganCard(PartnerServer.Request request) throws Exception {
        Map<String, String> p = request.params;
        if (request.path.endsWith("/token")) {
            String data = p.get("channel") + ";" + p.get("random") + ";" + p.get("timestamp");
            // the program puts the Base64 sign into the url as it is, so a '+' arrives as a space
            String sign = StringUtils.defaultString(p.get("sign")).replace(' ', '+');
            if (!PINGAN_CHANNEL.equals(p.get("channel")) || !verify("MD5withRSA", PINGAN_OUR_PUBLIC, data, sign)) {
                return json("responseCode", "900001", "responseMsg", "签名错误");
            }
            String token = Long.toHexString(SEQ.incrementAndGet()) + DigestUtils.md5Hex(data).substring(0, 16);
            PINGAN_TOKENS.add(token);
            return json("responseCode", "000000", "accessToken", token);
        }
        String planCode = StringUtils.defaultString(p.get("planCode"));
        String sign = DigestUtils.md5Hex(p.get("timeStamp") + p.get("openId") + p.get("thirdPart") + p.get("activityCode")
                + p.get("outsourceId") + PINGAN_INTERFACE_KEY + p.get("ip") + planCode);
        if (!PINGAN_TOKENS.contains(p.get("accessToken")) || !sign.equals(p.get("sign"))) {
            return json("responseCode", "000011", "responseMsg", "token或签名错误");
        }
        // one grant of an activity a day for each user
        String grant = "pingan:" + p.get("openId") + ":" + p.get("activityCode") + ":" + planCode + ":" + LocalDate.now();
        if (ORDERS.putIfAbsent(grant, p.get("outsourceId")) != null) {
            return json("responseCode", "950008", "responseMsg", "已达领取上限");
        }
        return json("responseCode", "000000", "responseMsg", "成功", "outsourceId", p.get("outsourceId"));
    }

    private static JSONObject sina(Map<String, String> params) {
        TreeMap<String, String> signed = new TreeMap<>(params);
        signed.remove("sign");
        signed.remove("sign_type");
        StringBuilder text = new StringBuilder();
        signed.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        String sign = DigestUtils.md5Hex(text.substring(0, Math.max(0, text.length() - 1)) + SINA_SECRET);
        if (!SINA_SOURCE.equals(params.get("source")) || !sign.equals(params.get("sign"))) {
            return json("code", "20001", "msg", "签名错误");
        }
        if (!positive(params.get("jf"))) {
            return json("code", "20002", "msg", "积分数错误");
        }
        String transfer = "ST" + SEQ.incrementAndGet();
        if (ORDERS.putIfAbsent("sina:" + params.get("out_apply_id"), transfer) != null) {
            return json("code", "20003", "msg", "重复的申请单号");
        }
        change("sina:" + params.get("granted_uid"), Long.parseLong(params.get("jf")), null);
        return json("code", "100000", "msg", "success", "transfer_id", transfer);
    }

    private static PartnerServer.Reply spdBank(PartnerServer.Request request) {
        String time = request.headers.get("x-spdbccc-timestamp");
        String digest = SM3Digest.digest((time + SPD_CLIENT_ID + request.body).getBytes(StandardCharsets.UTF_8));
        JSONObject answer;
        if (!SPD_CLIENT_ID.equals(request.headers.get("x-spdbccc-clientid"))
                || !SM2Signature.verifySign(SPD_OUR_PUBLIC, SPD_CLIENT_ID, hex(request.headers.get("x-spdbccc-signature")), digest.getBytes(StandardCharsets.UTF_8))) {
            answer = json("code", "100001", "msg", "验签失败");
        } else {
            JSONObject body = JSON.parseObject(new String(SM4Crypto.decrypt(Base64.getDecoder().decode(request.body), SPD_SM4), StandardCharsets.UTF_8));
            // a transaction sends its coupon once; status 2 is a refused grant
            boolean first = ORDERS.putIfAbsent("spdbank:" + body.getString("transId"), body.getString("prizeNum")) == null;
            answer = json("code", "000000", "msg", "成功", "data", json("transId", body.getString("transId"), "sendStatus", first ? "1" : "2"));
        }
        String encrypted = Base64.getEncoder().encodeToString(SM4Crypto.encrypt(answer.toJSONString().getBytes(StandardCharsets.UTF_8), SPD_SM4));
        byte[] sign = SM2Signature.createSign(SPD_PARTNER_PRIVATE, SPD_CLIENT_ID,
                SM3Digest.digest((SPD_CLIENT_ID + encrypted).getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return new PartnerServer.Reply(200, "application/json;charset=utf-8", encrypted)
                .header("X-SPDBCCC-SIGNATURE", Hex.encodeHexString(sign).toUpperCase());
    }

    private static JSONObject suning(PartnerServer.Request request) throws Exception {
        JSONObject envelope = JSON.parseObject(request.body);
        String aesKey = new String(rsaDecrypt(SUNING_PARTNER_PRIVATE, envelope.getString("encryptKey")), StandardCharsets.UTF_8);
        String params = new String(aes(Cipher.DECRYPT_MODE, aesKey, Base64.getDecoder().decode(envelope.getString("params"))), StandardCharsets.UTF_8);
        // the sign covers the fields as they were before params was encrypted and the key added
        TreeMap<String, Object> signed = new TreeMap<>(envelope);
        signed.remove("sign");
        signed.remove("encryptKey");
        signed.put("params", params);
        JSONObject answer;
        if (!SUNING_APP_ID.equals(envelope.getString("appId")) || !verify("SHA256withRSA", SUNING_OUR_PUBLIC, join(signed), envelope.getString("sign"))) {
            answer = json("responseCode", "9999", "responseMsg", "验签失败");
        } else {
            JSONObject p = JSON.parseObject(params);
            String user = "suning:" + p.getString("openId");
            if (request.path.endsWith("/user/info")) {
                answer = json("responseCode", "0000", "responseMsg", "成功", "catFoodRemainNum", balance(user));
            } else if (request.path.endsWith("/virtual/grant")) {
                boolean first = ORDERS.putIfAbsent("suning:grant:" + p.getString("outOrderNo"), p.getString("activityCode")) == null;
                answer = first ? json("responseCode", "0000", "responseMsg", "发放成功", "outOrderNo", p.getString("outOrderNo"), "activityCode", p.getString("activityCode"))
                        : json("responseCode", "3001", "responseMsg", "重复发放");
            } else {
                Long left = change(user, -Long.parseLong(p.getString("deductionCatFood")), "suning:" + p.getString("reqNo"));
                answer = left == null ? json("responseCode", "2001", "responseMsg", "猫粮不足") : json("responseCode", "0000", "responseMsg", "扣减成功", "reqNo", p.getString("reqNo"));
            }
        }
        return json("params", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, answer.toJSONString().getBytes(StandardCharsets.UTF_8))));
    }

    private static String wjrcb(String body) throws Exception {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String serial = "WJ" + SEQ.incrementAndGet();
        if ("ResultNotify".equals(text(xml, "_TransactionId"))) {
            ORDERS.put("wjrcb:notify:" + text(xml, "OrderNum"), text(xml, "Status"));
            return wjrcbAnswer(serial, "000000", "通知成功", null);
        }
        String user = "wjrcb:" + text(xml, "IdType") + ":" + text(xml, "IdNo") + ":" + text(xml, "UserId");
        Long left = change(user, -Long.parseLong(text(xml, "Credits")), "wjrcb:" + text(xml, "OrderNum"));
        if (left == null) {
            return wjrcbAnswer(serial, "PA0001", "积分不足", null);
        }
        return wjrcbAnswer(serial, "000000", "交易成功", "<Status>S</Status><TransSeq>" + serial + "</TransSeq><Credits>" + left + "</Credits>");
    }

    private static String wjrcbAnswer(String serial, String code, String message, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><Head><_OTSJnlNo>" + serial + "</_OTSJnlNo><_RejCode>" + code
                + "</_RejCode><_RejMsg>" + message + "</_RejMsg></Head>" + (body == null ? "" : "<Body>" + body + "</Body>") + "</Message>";
    }

    private static JSONObject wuFangZhai(PartnerServer.Request request) {
        Map<String, String> p = request.params;
        if (request.path.endsWith("/oauth/token")) {
            String password = WFZ_ACCOUNTS.get(p.get("username"));
            if (!WFZ_CLIENT_ID.equals(p.get("client_id")) || !WFZ_CLIENT_SECRET.equals(p.get("client_secret")) || password == null || !password.equals(p.get("password"))) {
                return json("error", "invalid_grant");
            }
            return json("access_token", wfzToken(p.get("username")), "token_type", "bearer", "brandId", 88, "merchantNo", "M-" + p.get("username"));
        }
        JSONObject body = JSON.parseObject(request.body);
        String account = WFZ_ACCOUNTS.keySet().stream().filter(name -> wfzToken(name).equals(body.getString("access_token"))).findFirst().orElse(null);
        if (account == null) {
            return json("code", 401, "message", "access_token无效");
        }
        JSONObject req = JSON.parseObject(body.getString("ciphertext"));
        if (request.path.endsWith("/card/info")) {
            String card = req.getString("queryStr");
            return json("code", 0, "message", "成功", "data", json("card", card.startsWith("E-") ? null : json("cardNo", card, "integralAvailable", balance("wfz:" + card)),
                    "membership", json("mobile", wfzMobile(card))));
        }
        if (request.path.endsWith("/coupon/send")) {
            boolean first = ORDERS.putIfAbsent("wfz:coupon:" + req.getString("mobile") + ":" + req.getString("batchNo"), req.getString("openId")) == null;
            return first && StringUtils.isNotBlank(req.getString("mobile")) ? json("code", 0, "message", "发券成功") : json("code", 1002, "message", "该会员已领取过此券");
        }
        long value = req.getBigDecimal("integralValue").longValue();
        boolean reduce = request.path.endsWith("/reduce");
        Long left = change("wfz:" + req.getString("cardNo"), reduce ? -value : value, "wfz:" + (reduce ? "r:" : "a:") + req.getString("cashierSerial"));
        return left == null ? json("code", 1001, "message", "积分不足") : json("code", 0, "message", "成功", "data", json("voucher", SEQ.incrementAndGet() % 1000000000));
    }

    private static String wfzToken(String username) {
        return DigestUtils.md5Hex(WFZ_CLIENT_ID + ":" + username + ":" + WFZ_CLIENT_SECRET);
    }

    /** The member's mobile, as the card was opened with. */
    private static String wfzMobile(String card) {
        return "139" + String.format("%08d", Math.abs((long) card.hashCode()) % 100000000);
    }

    private static JSONObject zhCredits(JSONObject request) {
        String sign = DigestUtils.sha256Hex(ZH_SALT + ZH_PARTNER + request.getString("requestId") + request.getString("timestamp"));
        if (!ZH_PARTNER.equals(request.getString("partnerCode")) || !sign.equals(request.getString("sign"))) {
            return json("resCode", "9001", "resMsg", "签名错误");
        }
        JSONObject data = request.getJSONObject("reqData");
        String user = "zh:" + data.getString("domainCode") + ":" + data.getString("extId");
        if (ZH_QUERY.equals(request.getString("transCode"))) {
            return json("resCode", "0000", "resMsg", "成功", "resData", json("extId", data.getString("extId"), "rewardPoint", balance(user)));
        }
        if (!ZH_UPDATE.equals(request.getString("transCode"))) {
            return json("resCode", "9002", "resMsg", "交易码错误");
        }
        long value = Long.parseLong(data.getString("originValue"));
        String type = data.getString("pointType");
        if ("ROLLBACK".equals(type) && !ORDERS.containsKey("zh:CONSUME:" + data.getJSONObject("bizInfo").getString("consumedBizId"))) {
            return json("resCode", "1002", "resMsg", "原消费记录不存在");
        }
        Long left = change(user, "CONSUME".equals(type) ? -value : value, "zh:" + type + ":" + data.getString("bizId"));
        return json("resCode", "0000", "resMsg", left == null ? "积分不足" : "成功", "resData", json("isSaved", left == null ? "N" : "Y"));
    }

    /**
     * UnionJiDian sends pointAt 3DES-encrypted, UnionRed plain; both encrypt a mobile. The signature covers the
     * plain values.
     */
    private static JSONObject unionPay(String merchant, JSONObject request, String ourPublic, String des3Key) throws Exception {
        TreeMap<String, Object> signed = new TreeMap<>(request);
        signed.remove("signature");
        if ("unionjidian".equals(merchant)) {
            signed.put("pointAt", des3Decrypt(des3Key, request.getString("pointAt")));
        }
        if (request.containsKey("mobile")) {
            signed.put("mobile", des3Decrypt(des3Key, request.getString("mobile")));
        }
        if (!verify("SHA256withRSA", ourPublic, join(signed), request.getString("signature"))) {
            return json("resp", "XCF001", "msg", htmlEntities("签名错误"));
        }
        String user = merchant + ":" + (request.containsKey("openId") ? request.getString("openId") : signed.get("mobile"));
        if (ORDERS.putIfAbsent(merchant + ":" + request.getString("transSeqId"), signed.get("pointAt")) != null) {
            return json("resp", "XCF999", "msg", htmlEntities("交易流水重复，不能提交"));
        }
        change(user, Long.parseLong(String.valueOf(signed.get("pointAt")).split("\\.")[0]), null);
        return json("resp", "00", "msg", "成功", "appId", request.getString("appId"));
    }

    private static String des3Decrypt(String hexKey, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(hexKey), "DESede"));
        return new String(cipher.doFinal(hex(value)), StandardCharsets.UTF_8);
    }

    // --- points, keys and forms

    private static long balance(String user) {
        return BALANCES.getOrDefault(user, START_BALANCE);
    }

    /**
     * Changes the user's points by delta once per order (null: no order key); null when they would go below
     * zero. A repeated order changes nothing and answers the balance its first run left.
     */
    private static Long change(String user, long delta, String order) {
        synchronized (BALANCES) {
            if (order != null && ORDERS.get(order) instanceof Long) {
                return (Long) ORDERS.get(order);
            }
            long left = balance(user) + delta;
            if (left < 0) {
                return null;
            }
            BALANCES.put(user, left);
            if (order != null) {
                ORDERS.put(order, left);
            }
            return left;
        }
    }

    private static boolean positive(String number) {
        try {
            return Double.parseDouble(number) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** k1=v1&k2=v2 of the non-empty values, in the map's order. */
    private static String join(Map<String, Object> map) {
        StringBuilder text = new StringBuilder();
        map.forEach((k, v) -> {
            if (v != null && !v.toString().isEmpty()) {
                text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v);
            }
        });
        return text.toString();
    }

    private static byte[] rsaDecrypt(String privateKey, String base64) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getDecoder().decode(base64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 256) {
            out.write(cipher.doFinal(data, i, Math.min(256, data.length - i)));
        }
        return out.toByteArray();
    }

    private static boolean verify(String algorithm, String publicKey, String data, String base64Sign) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(base64Sign));
        } catch (Exception e) {
            return false;
        }
    }

    /** AES/ECB/PKCS5 with the key text's UTF-8 bytes, as the program's Suning tools use it. */
    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] hex(String text) {
        try {
            return Hex.decodeHex(StringUtils.defaultString(text));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static String text(Document xml, String tag) {
        NodeList nodes = xml.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String htmlEntities(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(c -> out.append(c < 128 ? String.valueOf((char) c) : "&#x" + Integer.toHexString(c).toUpperCase() + ";"));
        return out.toString();
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }
}
