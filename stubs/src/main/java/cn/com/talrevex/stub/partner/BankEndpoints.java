// Part of the stand-in partner server (see PartnerServer): the endpoints of the bank jobs. It plays Bank of
// China (WeChat cards, game ranks, tasks: SM2/SM3 envelope), Bank of China Fujian (data exchange: SM2/SM3
// envelope, MD5-signed daily logs), China Guangfa Bank (coupon push: SM2 signature, SM4 body, SM2-wrapped key)
// and HSBC (JWT, RSA-wrapped AES key and IV, SHA256withRSA). It holds the banks' halves of the key pairs and
// the shared secrets of application.properties; it decrypts and verifies each request, keeps what the banks
// would keep (cards, identities, coupons, logins) in memory, and signs and encrypts its answers the way the
// program checks them. GET /bank/tamper?bank=boc|fjboc|cgb|hsbc spoils the signature of that bank's next
// answer, so that a run can see the program refuse it.
package cn.com.talrevex.stub.partner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

final class BankEndpoints {

    // Bank of China: the bank's private key, our public key, the shared secrets.
    private static final String BOC_BANK_PRIVATE = "58167507db6a95599ed55cb87b87849939bfbb0d07117ab0a3f312b83912789f";
    private static final String BOC_OUR_PUBLIC = "04f3e414ac276c03e6ba2809135e681d80bdb750d79af49d26237f50579504c4139d8d45ede4703c03a0d429c4856ce4c543aa5a2548fcc85d56e64829b90c188b";
    private static final String BOC_APP_ID = "test-boc-appid";
    private static final String BOC_APP_SECRET = "test-boc-secret";
    private static final String BOC_SIGN_INFO = "test-boc-signinfo";
    private static final String BOC_WX_APPKEY = "test-boc-wx-appkey";
    private static final String BOC_WX_APPSECRET = "test-boc-wx-secret";

    // Bank of China Fujian.
    private static final String FJ_BANK_PRIVATE = "33d96177614e58138e876cf00f7927d5f7699b4a32298f6153a9c7926ab63694";
    private static final String FJ_OUR_PUBLIC = "043200a0c697b72fa86dab57459f81590a3bef8372a8f849b044c5c587ae062dcb7f1901662352a0b09dabfdd02561780fa219c7fce7db3ee4207bd11c3cf74c0b";
    private static final String FJ_APP_ID = "test-fjboc-appid";
    private static final String FJ_APP_SECRET = "test-fjboc-secret";
    private static final String FJ_SIGN_INFO = "test-fjboc-signinfo";
    private static final String FJ_WECHAT_APPKEY = "test-fjboc-wechat-appkey";
    private static final String FJ_WECHAT_APPSECRET = "test-fjboc-wechat-secret";

    // China Guangfa Bank: the bank's private key (its public key is guangfa.puk), our public key (talrevex.puk,
    // known by the certificate id the program sends: the MD5 of that key's name).
    private static final String CGB_BANK_PRIVATE = "34250d43b8395a31ff0657078ce22bce33ee3e6f539c4d62a612c437b94fb994";
    private static final String CGB_OUR_PUBLIC = "0452ad333b62fc297594aacb266a91c4042de1f071f30908e9bb044befb27f2b7c41844c3a36c6e6a6374f18beca2aef3d963185ee13b12c11feea6fe3da91bb0b";
    private static final String CGB_OUR_CERT_NAME = "talrevex.puk";
    private static final byte[] SM2_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    // HSBC, app 1010: the bank's RSA private key, our RSA public key, our JWT public key.
    private static final String HSBC_APP_ID = "1010";
    private static final String HSBC_BANK_PRIVATE = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDKTOyzUYXWtwwC8oa62tUPdXXt3TN4Vb20wL3HEa+ghr69fEdLLuaYu/t5zWFDQfqVnlJaphZUCgV8P+ZBj1c6oDRIYFMOx6k1e4pisIIVqVWwcYhHBSJN6XnOtKjlUyC9I7ziXj20kFLJyj04Zwh4ELm55qo30QsGCG6fEz+OmXxk/wDphu7p8n6rCoB5z4zfH8qk/VQtz4FAxJeNHL9XzCp89YPZ/pfFqS4BOezuB4ZvFagEpXAlmIWXluidhRw6fjOGt+zNStRjy/lZQMoxIjf+Tyz/fUxstB//Mz2LyYg6LvYHN5EM9zROQRf6XKfvC7L1wZQ/lPUTpxBASK8lAgMBAAECggEAH+Jsax3V95+9kahaclBjxM45Uk5rGpP+9KJtNtczhFxAa1qPXQrtFtUH/2xOoFxhi5vatIVZXxD+SNVEbABU2f1eiCrAZIO1CGQqjT/vHM1l30uhlDn7rGZ4R4tDVHOb5RuhHVeHp7IYjkvlBsL8e3n9X866dNYqg96n2sQcoBOKRXkQvKdfcrk6C5FEn0g+5WCNe83vqzjZ7KlBaQbKkMkpODdUTu7AyuP8Z40dFsCVVquniUfenj7I8H2uDVDT2YoRVQSoqqKPNzpT9uUygqNQDV6n0OEKJFlYI08EfHjzeajbMZ+iGpFXt8POz6s8GJVqozf74GzSZS9TaDZmgQKBgQDNy/GSu+TNWd0apJngknJCoMXCXpAPjrpapPaS5b87TysYSMHcrNfyP6klnpT6g69XiOCq22Fskmdn77C0RvBFXrh5FOvYtZ7hJcVHM7w6ZNr12QCNanLpvSIKHt+PEevI6qI/CcK+oTCv+FclmC+MdtBNIclmdvwu/GX1NQuMpQKBgQD7pqTyws4wNTCta/2idiLG3FBO3QqF6sdTUZDpV01Ef3/9lJqkbNA083U5BEwkdrtw2W5XEqo+hVV0/N/XEFP2jeczx1IcpebA/eitfnhAqrG5xgUab4CqovGMKQbf9rX9KAxUyLU5RQIoodbGRle3gHKWEqhUI5lBXcDKW9KQgQKBgAcT8pUHXVEqvA4Ehz5QCxn7iZGryuyeDg68Cbb3q+IQUP0e03wRfcPZKKogkCMlkExEauW1cd5YErJibgNlRTI9lb6kV5A2fuZjdCuEvf6MJXO7KOe0N4uOc7NBaJL1HNTmLPpaDZac2J3UvrqOR2RfWb6tYM3jXb0H9UG/t0v5AoGAeSWKdwvtMywIGRTJ77Irn8xkJPMoo7uY5bV4q7zJh9ZRiYRGxi1UNomVvzMgbNVz+ynRgr2Lk7mgoEc0g1Zq9WDvEvA7yWrcocAaiZs+zPLfyG1Z+5X+PSdgXXdKxfsBNbRX62EMTVu5ZFI1ERLAG6kMgM7OlmLk3qEBtOlrfwECgYAxCNH28S7BznO+U6WP8bkNqnU2pAQ7Dqmk8xcJSiegQaSwsSSYiP1FmEP86svuKQZNvZGwysx2BV93EOcrVw+NtCQeuxjzXfhHb0RFmGjxYB/pZbe/k8tzs9cpMICfkt4SmiuJ8wo+tucNBZ7EC+6hNcWC5lDRwVjAhPV27ugAvg==";
    private static final String HSBC_OUR_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArqYoFHSQq3f8NjrSrAyZxgryUmMF1+lEK8+RX7KB3XZ/R7Azv+1PGPtrPwaHqdJqUeVZVa7zgjU8sETR+AzTqo6zYBVlvBiZEsMG3q/xOVinxaoi/elHPkINvytg/JVu9DKOPCRide3DRo/FaGSM67z38CaaLB0OBPE3e7c+z+hcfL2g7RdhGiU+WiOEqIwgu1ZaTwppWdMXXcS8qTQqxXaMD5P3MeI3sAsSp0PzaBbm54XX1j+mwqEQUCL8l2mOKLRLrPbrJuFjmanqIuGlFPsG4ZNyH4e0qCUKmdbzxyoUlmZDFnk40lZkNLCN0cANO7mkA7MBdv1nhnTDcX63dQIDAQAB";
    private static final String HSBC_OUR_JWT_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlkjXNyTHzRIrORNOJw3HHAEkAgFanMbAxHK1VYyLXCg7Zuo6+XTqhlUowjHJhGeWVv+UYmk0tY8kxUGiXUsdpJ8RvMWdYEIQR8iwxGhw/d9TI5cLoz3Vkts1IMAXd7QfY6LPZlOWve4X1uD1DCEqwsuCl33Se8Gga+i3QCCQFiDjVZFPQeNUwmWPEd376pAheFuuBy0LaOJVwa59ObkulmehLNK/jnjP8mCTNFZgaJnoH7hS9Kq0to4q6FECFQdgXIuXmGFcWSgcNRrk4aNKuU+EG8CiTBAy7BTqTwr7fEsMXBJ/KXPFBKilNqI49R4caPD5lbc6gGeuWHEi4Z5qXwIDAQAB";
    /** The bank's catalogue of point tasks. */
    private static final String[][] HSBC_TASKS = {{"LOGIN", "登录汇丰活动页", "10"}, {"NEWS", "阅读资讯", "20"}};
    private static final int HSBC_NEWS_PER_COLUMN = 12;

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A WeChat discount card issued by Bank of China. */
    private static final class WxCard {
        String cardNo;
        String cardId;
        String userNo;
        String activityId;
        String merOrderNo;
        String usedOrderNo;
        String usedMonth;
    }

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 1000000);
    /** cardNo -> card; merOrderNo -> cardNo of the claim. */
    private static final Map<String, WxCard> WX_CARDS = new ConcurrentHashMap<>();
    private static final Map<String, String> WX_CLAIMS = new ConcurrentHashMap<>();
    /** Fujian: openid -> {openid, mobile, union_no}. */
    private static final Map<String, JSONObject> FJ_IDENTITIES = new ConcurrentHashMap<>();
    /** Guangfa: thirdActNo -> the coupon as pushed. */
    private static final Map<String, JSONObject> CGB_COUPONS = new ConcurrentHashMap<>();
    /** HSBC: partnerUserId -> ids of the tasks done. */
    private static final Map<String, Set<String>> HSBC_DONE = new ConcurrentHashMap<>();
    /** Banks whose next answer gets a spoiled signature. */
    private static final Set<String> TAMPER = ConcurrentHashMap.newKeySet();

    private BankEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/bank/tamper", request -> {
            TAMPER.add(request.params.get("bank"));
            return PartnerServer.Reply.json(new JSONObject().fluentPut("tamper", request.params.get("bank")));
        });
        partner.register("/boc/game/rank", BankEndpoints::bocRank);
        partner.register("/boc/wxcard/get", BankEndpoints::bocGetWxCard);
        partner.register("/boc/wxcard/use", BankEndpoints::bocUseWxCard);
        partner.register("/boc/task/query", BankEndpoints::bocTaskQuery);
        partner.register("/fjboc/unlogin/fjtj", BankEndpoints::fjEnveloped);
        partner.register("/fjboc/user/verify", BankEndpoints::fjVerifyUser);
        partner.register("/fjboc/wechat/activitylogapi", BankEndpoints::fjDailyLog);
        partner.register("/cgb/coupon/push", BankEndpoints::cgbPush);
        partner.register("/cgb/coupon/list", request -> PartnerServer.Reply.json(couponsOf(request.params.get("thirdActNo"))));
        partner.register("/hsbc", BankEndpoints::hsbc);
    }

    // ---------------------------------------------------------------- Bank of China

    /** Ranked in a month: the user used at least one WeChat card that month; data = how many. */
    private static PartnerServer.Reply bocRank(PartnerServer.Request request) {
        String user = request.params.get("partnerUserId");
        String month = digits(request.params.get("month"));
        if (isBlank(user) || month.length() < 6 || isBlank(request.params.get("appId"))) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("success", false).fluentPut("message", "参数错误"));
        }
        long used = WX_CARDS.values().stream()
                .filter(card -> user.equals(card.userNo) && month.substring(0, 6).equals(card.usedMonth)).count();
        return PartnerServer.Reply.json(new JSONObject().fluentPut("success", true).fluentPut("data", used));
    }

    private static PartnerServer.Reply bocGetWxCard(PartnerServer.Request request) {
        String error = checkMd5Sign(request.params, BOC_WX_APPKEY, BOC_WX_APPSECRET, "merOrderNo", "cardId", "userNo");
        if (error != null) {
            return bocWxFail(401, error);
        }
        String merOrderNo = request.params.get("merOrderNo");
        WxCard card;
        synchronized (WX_CARDS) {
            String issued = WX_CLAIMS.get(merOrderNo);
            card = issued == null ? null : WX_CARDS.get(issued);
            if (card == null) {
                card = new WxCard();
                card.cardNo = "WX" + SEQUENCE.incrementAndGet();
                card.cardId = request.params.get("cardId");
                card.userNo = request.params.get("userNo");
                card.activityId = request.params.get("activityId");
                card.merOrderNo = merOrderNo;
                WX_CARDS.put(card.cardNo, card);
                WX_CLAIMS.put(merOrderNo, card.cardNo);
            } else if (!card.userNo.equals(request.params.get("userNo"))) {
                return bocWxFail(409, "订单号已被其他用户使用");
            }
        }
        return bocWxOk(card);
    }

    private static PartnerServer.Reply bocUseWxCard(PartnerServer.Request request) {
        String error = checkMd5Sign(request.params, BOC_WX_APPKEY, BOC_WX_APPSECRET, "merOrderNo", "cardNo", "userNo");
        if (error != null) {
            return bocWxFail(401, error);
        }
        WxCard card = WX_CARDS.get(request.params.get("cardNo"));
        if (card == null || !card.userNo.equals(request.params.get("userNo"))) {
            return bocWxFail(404, "卡券不存在");
        }
        synchronized (card) {
            if (card.usedOrderNo != null && !card.usedOrderNo.equals(request.params.get("merOrderNo"))) {
                return bocWxFail(410, "卡券已使用");
            }
            card.usedOrderNo = request.params.get("merOrderNo");
            card.usedMonth = new SimpleDateFormat("yyyyMM").format(new Date());
        }
        return bocWxOk(card);
    }

    private static PartnerServer.Reply bocWxOk(WxCard card) {
        JSONObject data = new JSONObject().fluentPut("cardNo", card.cardNo).fluentPut("cardId", card.cardId)
                .fluentPut("userNo", card.userNo).fluentPut("activityId", card.activityId)
                .fluentPut("merOrderNo", card.merOrderNo).fluentPut("used", card.usedOrderNo != null);
        return PartnerServer.Reply.json(new JSONObject().fluentPut("code", 200).fluentPut("success", true).fluentPut("data", data));
    }

    private static PartnerServer.Reply bocWxFail(int code, String message) {
        return PartnerServer.Reply.json(new JSONObject().fluentPut("code", code).fluentPut("success", false).fluentPut("message", message));
    }

    /** Task states of a union_no: a task (taskid = the card activity) is done once a card of it was used. */
    private static PartnerServer.Reply bocTaskQuery(PartnerServer.Request request) throws Exception {
        JSONObject envelope = JSON.parseObject(request.body);
        String plain = openSm2(envelope, BOC_BANK_PRIVATE, BOC_OUR_PUBLIC, BOC_APP_ID);
        if (plain == null) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("msgcde", "E0S").fluentPut("msg", "验签失败"));
        }
        JSONObject query = JSON.parseObject(plain);
        if (!BOC_APP_ID.equals(query.getString("appid")) || !BOC_APP_SECRET.equals(query.getString("appsecret"))) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("msgcde", "E01").fluentPut("msg", "appid或appsecret错误"));
        }
        String unionNo = query.getString("union_no");
        JSONArray taskdata = new JSONArray();
        JSONArray tasks = query.getJSONArray("tasklist");
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            String taskId = task.getString("taskid");
            long finished = WX_CARDS.values().stream().filter(card -> card.usedOrderNo != null
                    && card.userNo.equals(unionNo) && card.activityId != null && card.activityId.equals(taskId)).count();
            taskdata.add(new JSONObject(new TreeMap<>(task)).fluentPut("union_no", unionNo)
                    .fluentPut("finishcount", finished).fluentPut("status", finished > 0 ? "1" : "0"));
        }
        return PartnerServer.Reply.json(sealSm2("boc", new JSONObject().fluentPut("taskdata", taskdata).toJSONString(),
                BOC_OUR_PUBLIC, BOC_BANK_PRIVATE, BOC_SIGN_INFO));
    }

    // ---------------------------------------------------------------- Bank of China Fujian

    private static PartnerServer.Reply fjEnveloped(PartnerServer.Request request) throws Exception {
        String plain = openSm2(JSON.parseObject(request.body), FJ_BANK_PRIVATE, FJ_OUR_PUBLIC, FJ_APP_ID);
        if (plain == null) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("msgcde", "E0S").fluentPut("msg", "验签失败"));
        }
        JSONObject data = JSON.parseObject(plain);
        String call = request.path.substring(request.path.lastIndexOf('/') + 1);
        boolean credentialed = !"getunionno".equals(call);
        if (credentialed && (!FJ_APP_ID.equals(data.getString("appid")) || !FJ_APP_SECRET.equals(data.getString("appsecret")))) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("msgcde", "E01").fluentPut("msg", "appid或appsecret错误"));
        }
        JSONObject answer = new JSONObject();
        switch (call) {
            case "talrevexDataUpload": {
                int saved = 0;
                int failed = 0;
                JSONArray list = data.getJSONArray("datalist");
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject identity = list.getJSONObject(i);
                    if (isBlank(identity.getString("openid")) || isBlank(identity.getString("union_no"))) {
                        failed++;
                    } else {
                        FJ_IDENTITIES.put(identity.getString("openid"), identity);
                        saved++;
                    }
                }
                answer.fluentPut("success", saved).fluentPut("fail", failed);
                break;
            }
            case "wxdata":
            case "labeldata": {
                // The bank's data on our users: the identities uploaded, narrowed by openid / union_no when asked.
                JSONArray datalist = new JSONArray();
                for (JSONObject identity : new TreeMap<>(FJ_IDENTITIES).values()) {
                    if (matches(data, identity, "openid") && matches(data, identity, "union_no")) {
                        JSONObject row = new JSONObject().fluentPut("openid", identity.getString("openid"))
                                .fluentPut("union_no", identity.getString("union_no"));
                        if ("wxdata".equals(call)) {
                            row.put("subscribe", 1);
                        } else {
                            row.put("labels", isBlank(identity.getString("mobile")) ? List.of("实名") : List.of("实名", "手机已绑定"));
                        }
                        datalist.add(row);
                    }
                }
                answer.fluentPut("total", datalist.size()).fluentPut("datalist", datalist);
                break;
            }
            case "getunionno": {
                JSONObject identity = FJ_IDENTITIES.values().stream()
                        .filter(one -> !isBlank(data.getString("openid")) ? data.getString("openid").equals(one.getString("openid"))
                                : !isBlank(data.getString("mobile")) && data.getString("mobile").equals(one.getString("mobile")))
                        .findFirst().orElse(null);
                if (identity == null) {
                    return PartnerServer.Reply.json(new JSONObject().fluentPut("msgcde", "E404").fluentPut("msg", "用户不存在"));
                }
                answer.fluentPut("openid", identity.getString("openid")).fluentPut("union_no", identity.getString("union_no"));
                break;
            }
            default:
                return PartnerServer.Reply.text(404, "no fjboc call " + call);
        }
        return PartnerServer.Reply.json(sealSm2("fjboc", answer.toJSONString(), FJ_OUR_PUBLIC, FJ_BANK_PRIVATE, FJ_SIGN_INFO));
    }

    /** The page the user is sent to: whether the bank knows the openid (Base64 in the query). */
    private static PartnerServer.Reply fjVerifyUser(PartnerServer.Request request) {
        String openId = new String(Base64.getDecoder().decode(request.params.getOrDefault("openid", "")), StandardCharsets.UTF_8);
        JSONObject identity = FJ_IDENTITIES.get(openId);
        return PartnerServer.Reply.json(new JSONObject().fluentPut("openid", openId).fluentPut("verified", identity != null)
                .fluentPut("union_no", identity == null ? null : identity.getString("union_no")));
    }

    /** Daily user and PV/UV logs: MD5 sign over the sorted fields with appsecret. */
    private static PartnerServer.Reply fjDailyLog(PartnerServer.Request request) {
        JSONObject body = JSON.parseObject(request.body);
        Map<String, String> fields = new TreeMap<>();
        body.forEach((key, value) -> fields.put(key, value == null ? null : String.valueOf(value)));
        String error = checkMd5Sign(fields, FJ_WECHAT_APPKEY, FJ_WECHAT_APPSECRET, "datalist", "timestamp");
        if (error != null) {
            return PartnerServer.Reply.json(new JSONObject().fluentPut("code", "E0S").fluentPut("msg", error));
        }
        JSONArray rows = JSON.parseArray(body.getString("datalist"));
        return PartnerServer.Reply.json(new JSONObject().fluentPut("code", "0000").fluentPut("msg", "success")
                .fluentPut("log", request.path.substring(request.path.lastIndexOf('/') + 1)).fluentPut("count", rows.size()));
    }

    // ---------------------------------------------------------------- China Guangfa Bank

    private static PartnerServer.Reply cgbPush(PartnerServer.Request request) throws Exception {
        if (!md5Hex(CGB_OUR_CERT_NAME).equals(request.headers.get("certid"))
                || !"SM2".equals(request.headers.get("signtype")) || !"SM4".equals(request.headers.get("encrypttype"))) {
            return PartnerServer.Reply.text(400, "unknown certId, signType or encryptType");
        }
        byte[] sm4Key = sm2DecryptDer(CGB_BANK_PRIVATE, Base64.getDecoder().decode(request.headers.get("encryptkey")));
        String plain = new String(sm4Cbc(false, Base64.getDecoder().decode(request.body.trim()), sm4Key), StandardCharsets.UTF_8);
        boolean signed = sm2Verify(CGB_OUR_PUBLIC, plain.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(request.headers.get("signature")), StandardDSAEncoding.INSTANCE);
        JSONObject push = JSON.parseObject(plain);
        JSONObject header = push.getJSONObject("Header");
        JSONObject answerHeader = new JSONObject().fluentPut("version", header.getString("version"))
                .fluentPut("tradeCode", header.getString("tradeCode")).fluentPut("senderSN", header.getString("senderSN"))
                .fluentPut("responseTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        JSONObject answerBody = new JSONObject();
        if (!signed) {
            answerHeader.fluentPut("respCode", "E00001").fluentPut("respMsg", "验签失败");
        } else {
            JSONArray accepted = new JSONArray();
            JSONArray svcInfo = push.getJSONObject("Body").getJSONArray("svcInfo");
            for (int i = 0; svcInfo != null && i < svcInfo.size(); i++) {
                JSONObject coupon = svcInfo.getJSONObject(i);
                CGB_COUPONS.put(coupon.getString("thirdActNo"), coupon);
                accepted.add(new JSONObject().fluentPut("thirdActNo", coupon.getString("thirdActNo"))
                        .fluentPut("svcNo", "CGB" + md5Hex(coupon.getString("thirdActNo")).substring(0, 12)));
            }
            answerHeader.fluentPut("respCode", "000000").fluentPut("respMsg", "成功");
            answerBody.fluentPut("num", accepted.size()).fluentPut("svcInfo", accepted);
        }
        String answer = new JSONObject().fluentPut("Header", answerHeader).fluentPut("Body", answerBody).toJSONString();
        byte[] signature = sm2Sign(CGB_BANK_PRIVATE, answer.getBytes(StandardCharsets.UTF_8), StandardDSAEncoding.INSTANCE);
        if (TAMPER.remove("cgb")) {
            signature = spoil(signature);
        }
        // The program reads the answer's signature from the "signature" header.
        return withHeader(PartnerServer.Reply.json(Base64.getEncoder().encodeToString(sm4Cbc(true, answer.getBytes(StandardCharsets.UTF_8), sm4Key))),
                "signature", Base64.getEncoder().encodeToString(signature));
    }

    private static PartnerServer.Reply withHeader(PartnerServer.Reply reply, String name, String value) {
        return reply.header(name, value);
    }

    private static List<JSONObject> couponsOf(String thirdActNo) {
        List<JSONObject> coupons = new ArrayList<>();
        CGB_COUPONS.forEach((key, coupon) -> {
            if (thirdActNo == null || thirdActNo.equals(key)) {
                coupons.add(coupon);
            }
        });
        return coupons;
    }

    // ---------------------------------------------------------------- HSBC

    private static PartnerServer.Reply hsbc(PartnerServer.Request request) throws Exception {
        String jwtError = checkJwt(request.headers.get("authorization"));
        if (jwtError != null) {
            return new PartnerServer.Reply(401, "application/json;charset=utf-8", new JSONObject().fluentPut("code", "401").fluentPut("message", jwtError).toJSONString());
        }
        JSONObject envelope = JSON.parseObject(request.body);
        PrivateKey bankKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(HSBC_BANK_PRIVATE)));
        PublicKey ourKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(HSBC_OUR_PUBLIC)));
        byte[] aesKey = rsa(Cipher.DECRYPT_MODE, bankKey, Base64.getDecoder().decode(envelope.getString("key")));
        byte[] iv = rsa(Cipher.DECRYPT_MODE, bankKey, Base64.getDecoder().decode(envelope.getString("iv")));
        String plain = new String(aes(Cipher.DECRYPT_MODE, aesKey, iv, Base64.getDecoder().decode(envelope.getString("bizData"))), StandardCharsets.UTF_8);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(ourKey);
        verifier.update(plain.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
            return new PartnerServer.Reply(400, "application/json;charset=utf-8", new JSONObject().fluentPut("code", "400").fluentPut("message", "signature").toJSONString());
        }
        JSON biz = (JSON) JSON.parse(plain);
        Object answer;
        switch (request.path) {
            case "/hsbc/user/info":
                answer = hsbcUser((JSONObject) biz);
                break;
            case "/hsbc/point/task/list":
                answer = hsbcTasks(null);
                break;
            case "/hsbc/point/task/status":
                answer = new JSONObject().fluentPut("partnerUserId", ((JSONObject) biz).getString("partnerUserId"))
                        .fluentPut("taskList", hsbcTasks(((JSONObject) biz).getString("partnerUserId")));
                break;
            case "/hsbc/news/page":
                answer = hsbcNews((JSONObject) biz);
                break;
            default:
                return PartnerServer.Reply.text(404, "no hsbc call " + request.path);
        }
        String answerText = JSON.toJSONString(answer);
        byte[] answerKey = new byte[32];
        byte[] answerIv = new byte[16];
        RANDOM.nextBytes(answerKey);
        RANDOM.nextBytes(answerIv);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(bankKey);
        signer.update(answerText.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        if (TAMPER.remove("hsbc")) {
            signature = spoil(signature);
        }
        JSONObject data = new JSONObject()
                .fluentPut("key", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, ourKey, answerKey)))
                .fluentPut("iv", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, ourKey, answerIv)))
                .fluentPut("signature", Base64.getEncoder().encodeToString(signature))
                .fluentPut("bizData", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, answerKey, answerIv, answerText.getBytes(StandardCharsets.UTF_8))));
        return PartnerServer.Reply.json(new JSONObject().fluentPut("data", data));
    }

    /** The bank's user behind an openId of an HSBC app; asking for it counts as the LOGIN task. */
    private static JSONObject hsbcUser(JSONObject biz) {
        String openId = biz.getString("openId");
        String partnerUserId = "hsbc" + sha256Hex(biz.getString("appId") + ":" + openId).substring(0, 16);
        HSBC_DONE.computeIfAbsent(partnerUserId, id -> ConcurrentHashMap.newKeySet()).add("LOGIN");
        return new JSONObject().fluentPut("openId", openId).fluentPut("appId", biz.getString("appId"))
                .fluentPut("partnerUserId", partnerUserId);
    }

    /** The task catalogue; with a user, each task's status. */
    private static JSONArray hsbcTasks(String partnerUserId) {
        JSONArray tasks = new JSONArray();
        Set<String> done = partnerUserId == null ? null : HSBC_DONE.getOrDefault(partnerUserId, Set.of());
        for (String[] task : HSBC_TASKS) {
            JSONObject row = new JSONObject().fluentPut("taskId", task[0]).fluentPut("taskName", task[1]).fluentPut("points", Integer.valueOf(task[2]));
            if (done != null) {
                row.put("status", done.contains(task[0]) ? "COMPLETED" : "PENDING");
            }
            tasks.add(row);
        }
        return tasks;
    }

    /** One page of the news of the asked columns; a page read for a user counts as the NEWS task. */
    private static JSONObject hsbcNews(JSONObject biz) {
        List<String> columns = biz.getJSONArray("columns").toJavaList(String.class);
        int pageNum = Math.max(1, biz.getIntValue("pageNum"));
        int pageSize = biz.getIntValue("pageSize") > 0 ? biz.getIntValue("pageSize") : 10;
        List<JSONObject> all = new ArrayList<>();
        for (String column : columns) {
            for (int i = 1; i <= HSBC_NEWS_PER_COLUMN; i++) {
                all.add(new JSONObject().fluentPut("newsId", column + "-" + i).fluentPut("column", column).fluentPut("title", column + " 第" + i + "期"));
            }
        }
        if (!isBlank(biz.getString("partnerUserId"))) {
            HSBC_DONE.computeIfAbsent(biz.getString("partnerUserId"), id -> ConcurrentHashMap.newKeySet()).add("NEWS");
        }
        int from = Math.min(all.size(), (pageNum - 1) * pageSize);
        return new JSONObject().fluentPut("pageNum", pageNum).fluentPut("pageSize", pageSize).fluentPut("total", all.size())
                .fluentPut("list", all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    /** "JWS " + a JWT signed with our JWT key (RS256 or PS256), for app 1010, not expired. */
    private static String checkJwt(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("JWS ")) {
            return "no JWS token";
        }
        String[] parts = authorization.substring(4).split("\\.");
        if (parts.length != 3) {
            return "malformed token";
        }
        JSONObject header = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        Signature verifier;
        if ("PS256".equals(header.getString("alg"))) {
            verifier = Signature.getInstance("RSASSA-PSS");
            verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        } else if ("RS256".equals(header.getString("alg"))) {
            verifier = Signature.getInstance("SHA256withRSA");
        } else {
            return "alg " + header.getString("alg");
        }
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(HSBC_OUR_JWT_PUBLIC))));
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            return "bad token signature";
        }
        if (!HSBC_APP_ID.equals(claims.getString("appId")) || claims.getLongValue("exp") * 1000 < System.currentTimeMillis()) {
            return "token not for this app or expired";
        }
        return null;
    }

    // ---------------------------------------------------------------- envelopes and signatures

    /**
     * Opens {encresult, signdata}: SM2 (C1C2C3) decryption with the bank's key, then the SM2 signature (r||s) of
     * hex(SM3(plain)) + appId with the sender's key. Null when either fails.
     */
    private static String openSm2(JSONObject envelope, String bankPrivate, String senderPublic, String appId) {
        try {
            byte[] plain = sm2Decrypt(bankPrivate, Hex.decode(envelope.getString("encresult")));
            byte[] signed = (Hex.toHexString(sm3(plain)) + appId).getBytes(StandardCharsets.UTF_8);
            return sm2Verify(senderPublic, signed, Hex.decode(envelope.getString("signdata")), PlainDSAEncoding.INSTANCE)
                    ? new String(plain, StandardCharsets.UTF_8) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {msgcde: 0000, encresult, signdata}: the answer encrypted to the program, signed with signInfo. */
    private static JSONObject sealSm2(String bank, String answer, String programPublic, String bankPrivate, String signInfo) throws Exception {
        byte[] plain = answer.getBytes(StandardCharsets.UTF_8);
        byte[] signature = sm2Sign(bankPrivate, (Hex.toHexString(sm3(plain)) + signInfo).getBytes(StandardCharsets.UTF_8), PlainDSAEncoding.INSTANCE);
        if (TAMPER.remove(bank)) {
            signature = spoil(signature);
        }
        return new JSONObject().fluentPut("msgcde", "0000").fluentPut("msg", "成功")
                .fluentPut("encresult", Hex.toHexString(sm2Encrypt(programPublic, plain)).toUpperCase())
                .fluentPut("signdata", Hex.toHexString(signature));
    }

    /**
     * MD5 of the sorted key=value pairs joined by '&' (blank values left out), appsecret added; checks appkey,
     * the required fields and the sign. Returns the error, or null.
     */
    private static String checkMd5Sign(Map<String, String> params, String appKey, String appSecret, String... required) {
        if (!appKey.equals(params.get("appkey"))) {
            return "appkey错误";
        }
        for (String name : required) {
            if (isBlank(params.get(name))) {
                return name + "不能为空";
            }
        }
        Map<String, String> signed = new TreeMap<>(params);
        signed.remove("sign");
        signed.put("appsecret", appSecret);
        StringBuilder text = new StringBuilder();
        signed.forEach((key, value) -> {
            if (!isBlank(value)) {
                text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(value);
            }
        });
        return md5Hex(text.toString()).equalsIgnoreCase(String.valueOf(params.get("sign"))) ? null : "签名错误";
    }

    private static ECPublicKeyParameters sm2Public(String hex) {
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Hex.decode(hex)), SM2_DOMAIN);
    }

    private static ECPrivateKeyParameters sm2Private(String hex) {
        return new ECPrivateKeyParameters(new BigInteger(hex, 16), SM2_DOMAIN);
    }

    private static byte[] sm2Encrypt(String publicHex, byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom(sm2Public(publicHex), RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    private static byte[] sm2Decrypt(String privateHex, byte[] cipher) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            engine.init(false, sm2Private(privateHex));
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (Exception e) {
            throw new IllegalArgumentException("SM2 decryption failed", e);
        }
    }

    /** DER SEQUENCE {x, y, C3, C2} (as the Guangfa tools write it) to C1C2C3, then decrypted. */
    private static byte[] sm2DecryptDer(String privateHex, byte[] der) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(der);
        byte[] x = fixed32(ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue());
        byte[] y = fixed32(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue());
        byte[] c3 = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(sequence.getObjectAt(3)).getOctets();
        return sm2Decrypt(privateHex, Arrays.concatenate(new byte[] {4}, Arrays.concatenate(x, y), Arrays.concatenate(c2, c3)));
    }

    private static byte[] fixed32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int copy = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - copy, out, 32 - copy, copy);
        return out;
    }

    private static byte[] sm2Sign(String privateHex, byte[] message, DSAEncoding encoding) throws Exception {
        SM2Signer signer = new SM2Signer(encoding, new SM3Digest());
        signer.init(true, new ParametersWithRandom(sm2Private(privateHex), RANDOM));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    private static boolean sm2Verify(String publicHex, byte[] message, byte[] signature, DSAEncoding encoding) {
        SM2Signer signer = new SM2Signer(encoding, new SM3Digest());
        signer.init(false, new org.bouncycastle.crypto.params.ParametersWithID(sm2Public(publicHex), SM2_USER_ID));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }

    private static byte[] sm4Cbc(boolean encrypt, byte[] data, byte[] key) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static String md5Hex(String text) {
        return digestHex("MD5", text);
    }

    private static String sha256Hex(String text) {
        return digestHex("SHA-256", text);
    }

    private static String digestHex(String algorithm, String text) {
        try {
            return Hex.toHexString(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same signature with one bit flipped. */
    private static byte[] spoil(byte[] signature) {
        byte[] spoiled = signature.clone();
        spoiled[spoiled.length / 2] ^= 1;
        return spoiled;
    }

    private static boolean matches(JSONObject query, JSONObject identity, String field) {
        return isBlank(query.getString(field)) || query.getString(field).equals(identity.getString(field));
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
