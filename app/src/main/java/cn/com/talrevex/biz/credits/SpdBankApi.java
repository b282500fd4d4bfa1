/*
 * Builds signed, encrypted HTTP requests to a coupon-sending endpoint and turns its signed,
 * encrypted replies into a status JSON for the caller. isPdCardApp decides whether an app id is
 * routed here. getPdCardVirtualRequest then SM4-encrypts the order fields, signs the timestamp,
 * client id and ciphertext through SM3 and SM2, and returns a ready POST. getPdCardVirtualResponse
 * checks the reply signature against the configured public key before it decrypts and maps the
 * reply. Both methods read the client id and SM4 secret from the injected config, so requests and
 * replies depend on the same key material.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.SpdBankConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.kunshanRCB.Util;

import com.alibaba.fastjson.JSONObject;
import com.spdbccc.SM2Signature;
import com.spdbccc.SM3Digest;
import com.spdbccc.SM4Crypto;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 浦发银行请求
 */
@Service
public class SpdBankApi {


    private static final Logger log = LoggerFactory.getLogger(SpdBankApi.class);

    /**
     * 项目Logger约定前缀
     */
    private static final String LOG_PREFIX = "spdBank:";

    /**
     * The config supplies the app id, channel, endpoint URL, client id, SM4 secret, the
     * HzfPrivateKey used for signing and the KzxPublicKey used for verifying.
     */
    @Autowired
    private SpdBankConfig spdBankConfig;

    /**
     * 判断是否是浦发的虚拟接口请求
     *
     * @param appId
     * @return
     */
    public boolean isPdCardApp(final Long appId) {
        // A null appId returns false without consulting the config; otherwise Long.equals compares
        // values, so a different boxed instance of the same number still matches.
        return (null != appId && appId.equals(spdBankConfig.getPdCardAppId()));
    }

    /**
     * 虚拟接口请求处理
     *
     * @param request
     * @return
     */
    public HttpRequestBase getPdCardVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        log.info(LOG_PREFIX + "url:{}", url);

        // Everything after the first '?' is parsed as the query; with no '?', indexOf gives -1 and
        // the whole URL is parsed.
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        String orderNum = params.get("orderNum");
        String uid = params.get("uid");
        // The query value named "params" is forwarded as prizeNum.
        String prizeNum = params.get("params");

        JSONObject requestParam = new JSONObject();
        requestParam.put("transId", params.get("orderNum"));
        requestParam.put("channel", spdBankConfig.getChannel());
        requestParam.put("userId", params.get("uid"));
        requestParam.put("sendCouponChannel", "YB");
        requestParam.put("ruleCheckFlag", "0");
        requestParam.put("prizeNum", prizeNum);

        // The POST targets the configured endpoint, not the request's own URL, which only carried
        // the order fields.
        HttpPost post = new HttpPost(spdBankConfig.getApiUrl());


        // 数据加密
        String reqBody = requestParam.toJSONString();
        log.info(LOG_PREFIX + "uid:{},orderNum:{},prizeNum:{},reqBody:{}", uid, orderNum, prizeNum, reqBody);
        // The JSON is SM4-encrypted with the shared secret and Base64-encoded; this Base64 text is
        // both the signed payload and the HTTP body.
        byte[] encrypted = SM4Crypto.encrypt(reqBody.getBytes(), spdBankConfig.getSm4Secret());
        String encryptBody = DatatypeConverter.printBase64Binary(encrypted);
        log.info(LOG_PREFIX + "uid:{},orderNum:{},prizeNum:{},encryptBody:{}", uid, orderNum, prizeNum, encryptBody);

        String timestamp = dateGMT();
        // The signed string is the timestamp, then the client id, then the Base64 ciphertext,
        // joined without separators; the same timestamp goes into a header so the receiver can
        // rebuild it.
        String signStr = timestamp + spdBankConfig.getClientId() + encryptBody;
        String digest = SM3Digest.digest(signStr.getBytes());
        // SM3Digest.digest returns a string, and the bytes of that string, not raw hash bytes, are
        // what SM2 signs, with the client id as the signer identity.
        byte[] signByte = SM2Signature.createSign(spdBankConfig.getHzfPrivateKey(), spdBankConfig.getClientId(), digest.getBytes());

        String sign = Hex.toHexString(signByte).toUpperCase();

        post.setHeader("X-SPDBCCC-CLIENTID", spdBankConfig.getClientId());
        post.setHeader("X-SPDBCCC-TIMESTAMP", timestamp);
        post.setHeader("X-SPDBCCC-SIGNATURE", sign);
        post.setHeader("Content-Type", "application/json;charset=utf-8");
        post.setHeader("Accept-Type", "json");

        StringEntity requestEntity = new StringEntity(encryptBody, StandardCharsets.UTF_8);
        post.setEntity(requestEntity);
        return post;
    }


    /**
     * 虚拟接口响应解析
     *
     * @param message
     * @param body
     * @return
     */
    public String getPdCardVirtualResponse(SupplierRequest message, String body, HttpResponse response) {

        // virtual业务的url字段只带orderNum和uid参数，params参数是面值
        String url = message.getHttpUrl();
        log.info(LOG_PREFIX + "url:{}", url);

        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        String orderNum = params.get("orderNum");
        String uid = params.get("uid");
        log.info(LOG_PREFIX + "uid:{},orderNum:{},encrypt body:{}", uid, orderNum, body);

        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("spdBank pdCard sendCouponNotice result is blank");
        }

        Header header = response.getFirstHeader("X-SPDBCCC-SIGNATURE");

        if (null == header) {
            throw new ThirdpatyException("spdBank pdCard sendCouponNotice header is null");
        }
        String sign = header.getValue();
        // The reply digest covers the client id followed by the still-encrypted Base64 body, with
        // no timestamp, so verification must run before body is replaced by its decrypted text.
        String digest = SM3Digest.digest((spdBankConfig.getClientId() + body).getBytes());

        // The hex signature from the header is turned back into bytes and checked with the
        // KzxPublicKey; a mismatch throws before any decryption.
        boolean verify = SM2Signature.verifySign(spdBankConfig.getKzxPublicKey(), spdBankConfig.getClientId(), Util.hexStringToBytes(sign), digest.getBytes());
        if (!verify) {
            throw new ThirdpatyException("spdBank pdCard sendCouponNotice verify fail");
        }

        byte[] array = DatatypeConverter.parseBase64Binary(body);
        byte[] decrypt = SM4Crypto.decrypt(array, spdBankConfig.getSm4Secret());
        body = new String(decrypt);
        log.info(LOG_PREFIX + "uid:{},orderNum:{},decrypt body:{}", uid, orderNum, body);

        JSONObject result = new JSONObject();
        // supplierBizId is the empty string in every outcome.
        result.put("supplierBizId", "");

        try {
            JSONObject resp = JSONObject.parseObject(body);
            // Only code "000000" leads to reading sendStatus: "1" gives success and "4" gives
            // process, both with credits "0"; any other value, such as "2", gives fail with text
            // looked up from ResultMessageEnum.
            if ("000000".equals(resp.getString("code"))) {
                JSONObject data = resp.getJSONObject("data");
                // 1 成功；4 处理中
                if ("1".equals(data.getString("sendStatus"))) {
                    result.put("status", "success");
                    result.put("credits", "0");
                } else if ("4".equals(data.getString("sendStatus"))) {
                    result.put("status", "process");
                    result.put("credits", "0");
                } else {
                    result.put("status", "fail");
                    result.put("errorMessage", SpdBankConfig.ResultMessageEnum.getMessageByCode(data.getString("sendStatus")));
                }

            } else {
                result.put("status", "fail");
                result.put("errorMessage", resp.getString("msg"));
            }
        } catch (Exception e) {
            // A body that parses to null or has no data object throws inside the try and ends as
            // fail with the fixed parse-error message.
            log.error("spdBank pdCard result analysis error,body:{}", body, e);
            result.put("status", "fail");
            result.put("errorMessage", "三方发券接口响应信息解析异常");
        }
        return result.toJSONString();
    }

    /**
     * Formats the current time in GMT with the US locale as weekday abbreviation, day, month
     * abbreviation, year and 24-hour time, followed by the literal GMT; a new formatter per call
     * avoids sharing a SimpleDateFormat across threads.
     */
    public static String dateGMT() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }
}
