/*
 * Adapts point-deduction, point-balance and virtual-goods calls to a third-party open API that
 * expects every call wrapped in a signed and encrypted envelope. The request builders, both
 * getSubCreditsMessage overloads and getVirtualRequest, map order fields into a business JSON,
 * replace the target URL with a configured one and pass the JSON to signParams. signParams adds
 * the common fields, signs with the private key and encrypts with the AES key and the partner
 * public key. The response parsers decrypt replies with that same AES key. getSuningResponseCredis
 * also recovers the original request from the envelope and makes a second, blocking balance query
 * through the shared httpClient.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.SuningConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.tool.suning.EncryptUtil;
import cn.com.talrevex.tool.suning.SuningSignUtils;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SuningApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(SuningApi.class);
    /**
     * A single formatter is shared by all threads, so getDateStr serializes access to it because
     * SimpleDateFormat holds mutable state.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    @Autowired
    private SuningConfig suningConfig;

    /**
     * This pooled client bean is used only by getCredits for the balance lookup.
     */
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;


    public boolean isSuningApp(Long appId) {
        return suningConfig.getAppIds().contains(appId);
    }

    /**
     * 向三方申请扣减用户积分，并获取三方单号。
     *
     * @return
     * @throws BizException
     */
    //取出请求中的参数，加密生成要请求的url和参数
    public CreditsMessage getSubCreditsMessage(CreditsMessage request) throws BizException {

        // The caller's uid, credits and orderNum become openId, deductionCatFood and reqNo;
        // sceneCode is fixed at "01".
        Map<String, String> originAuthParams = request.getAuthParams();
        JSONObject params = new JSONObject();
        params.put("openId", originAuthParams.get("uid"));
        params.put("sceneCode", "01");
        params.put("deductionCatFood", originAuthParams.get("credits"));
        params.put("reqNo", originAuthParams.get("orderNum"));

        request.setHttpUrl(suningConfig.getDeductionUrl());

        // The original auth params are replaced by the signed envelope; postType and unicodeType
        // are added after signing and encryption, so neither is part of that content.
        Map<String, String> authParams = this.signParams(params);
        authParams.put("postType", "raw");
        authParams.put("unicodeType", "UTF-8");
        request.setAuthParams(authParams);

        request.setHttpType("post");

        return request;
    }

    //取出请求中的参数，加密生成要请求的url和参数
    public SubCreditsMsgWrapper getSubCreditsMessage(SubCreditsMsgWrapper subCreditsMsgWrapper) throws BizException {

        // Uses the same field mapping as the CreditsMessage overload, but the URL is set on the
        // wrapper while the auth params and HTTP type go on the inner message, with the type given
        // as code 2 instead of "post".
        SubCreditsMsgDto msg = subCreditsMsgWrapper.getSubCreditsMsg();
        Map<String, String> originAuthParams = msg.getAuthParams();
        JSONObject params = new JSONObject();
        params.put("openId", originAuthParams.get("uid"));
        params.put("sceneCode", "01");
        params.put("deductionCatFood", originAuthParams.get("credits"));
        params.put("reqNo", originAuthParams.get("orderNum"));

        subCreditsMsgWrapper.setHttpUrl(suningConfig.getDeductionUrl());

        Map<String, String> authParams = this.signParams(params);
        authParams.put("postType", "raw");
        authParams.put("unicodeType", "UTF-8");
        msg.setAuthParams(authParams);

        msg.setHttpType(2);

        return subCreditsMsgWrapper;
    }


    //生成公共参数，签名并加密
    public Map<String, String> signParams(JSONObject params) {

        // The common fields sit at the top level of the envelope, and the business JSON is nested
        // inside it as a string under "params".
        Map<String, Object> bizMap = new HashMap<>();
        bizMap.put("appId", suningConfig.getOpenAppId());
        bizMap.put("version", "1.0");
        bizMap.put("timestamp", getDateStr(new Date()));
        bizMap.put("signType", "RSA2");
        bizMap.put("signkeyIndex", suningConfig.getSignkeyIndex());

        String paramsJson = params.toJSONString();
        bizMap.put("params", paramsJson);

        // The return value of getSign is not kept, so only changes it makes to bizMap can reach
        // the output; signing runs before encryption.
        SuningSignUtils.getSign(bizMap, suningConfig.getTalrevexPrivateKey());

        String aesKey = suningConfig.getTalrevexAesKey();

        // The "params" entry produced here is what getSuningResponseCredis later reads back with
        // decryptBase64DecorateAES and the same AES key.
        SuningSignUtils.encrypt(aesKey, suningConfig.getSuningPublicKey(), bizMap);

        return SuningSignUtils.toStringMap(bizMap);
    }

    private static String getDateStr(Date date) {
        synchronized (simpleDateFormat) {
            // A null date yields an empty timestamp string rather than an exception.
            if (date == null) {
                return "";
            } else {
                return simpleDateFormat.format(date);
            }
        }
    }

    //解析扣积分响应，并向三方查询用户剩余积分
    public String getSuningResponseCredis(String body, Map<String, String> authParams) {
        String aesKey = suningConfig.getTalrevexAesKey();
        Map<String, String> talrevexDoc = new HashMap<>();

        // The reply is parsed as a JSON object and decrypted with the AES key into a map, where
        // responseCode "0000" means the deduction succeeded.
        Map<String, Object> ret = JSONObject.parseObject(body);
        Map<String, Object> paramMap = SuningSignUtils.decrypt(aesKey, ret);
        String code = String.valueOf(paramMap.get("responseCode"));

        if (StringUtils.equals("0000", code)) {
            talrevexDoc.put("status", "ok");
        } else {

            talrevexDoc.put("status", "fail");
        }
        // errorMessage is filled on both paths; a missing responseMsg becomes the text "null"
        // through String.valueOf.
        talrevexDoc.put("errorMessage", String.valueOf(paramMap.get("responseMsg")));

        // Recovers the business JSON from the outgoing envelope, so reqNo and openId come from
        // what was actually sent.
        String str = authParams.get("params");
        str = EncryptUtil.decryptBase64DecorateAES(str, aesKey);

        JSONObject requestParams = JSONObject.parseObject(str);
        JSONObject params = new JSONObject();

        // The order number gets a fixed suffix: reqNo "A100" becomes bizId "A100_suning".
        talrevexDoc.put("bizId", requestParams.get("reqNo") + "_suning");
        params.put("openId", requestParams.get("openId"));


        // A fresh envelope holding only openId is signed for the balance query, which runs even
        // when the deduction failed.
        Map<String, String> creditsParams = signParams(params);

        String credits = getCredits(suningConfig.getUserInfoUrl(), creditsParams, aesKey);
        // credits is null when the lookup throws or its code is not "0000".
        talrevexDoc.put("credits", credits);
        return JsonTool.objectToJson(talrevexDoc);
    }

    private String getCredits(String urlGrade, Map<String, String> params, String aesKey) {
        String credits = null;

        try {
            HttpPost post = new HttpPost(urlGrade);
            StringEntity entity = new StringEntity(JSONObject.toJSONString(params));
            entity.setContentEncoding("utf-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            // try-with-resources closes the response after its entity has been read fully into a
            // string.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                String result = EntityUtils.toString(response.getEntity());

                Map<String, Object> ret = JSONObject.parseObject(result);
                Map<String, Object> paramMap = SuningSignUtils.decrypt(aesKey, ret);
                String code = String.valueOf(paramMap.get("responseCode"));
                if (StringUtils.equals("0000", code)) {
                    // The remaining balance is returned as a string; a missing catFoodRemainNum
                    // becomes "null".
                    credits = String.valueOf(paramMap.get("catFoodRemainNum"));
                }

            } catch (Exception e) {
                LOGGER.error("苏宁定制积分查询接口调用异常 params={},error={}", JSONObject.toJSONString(params), e.getMessage());
            }
        } catch (Exception e) {
            // This outer catch covers building the post and its entity and returns null; failures
            // in the call itself are caught inside and also leave credits null.
            LOGGER.error("苏宁定制积分查询接口调用异常 params={},error={}", JSONObject.toJSONString(params), e.getMessage());
            return null;
        }
        return credits;
    }


    //取出请求中的参数，加密生成要请求的url和参数
    public SupplierRequest getVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        // Takes everything after the first '?' as the query, or the whole URL when there is no
        // '?'.
        String requestParams = url.substring(url.indexOf('?') + 1, url.length());
        Map<String, String> crediMap = AssembleTool.getUrlParams(requestParams);

        JSONObject params = new JSONObject();
        params.put("openId", crediMap.get("uid"));
        params.put("source", "04");

        String code = crediMap.get("params");
        // The "params" value may hold an activity and a gift code split by '|': "A1|G7" gives
        // activityCode A1 and giftCode G7, while "A1" or "A|B|C" is sent whole as activityCode.
        String[] codes = code.split("\\|");
        if (codes.length == 2) {
            params.put("activityCode", codes[0]);
            params.put("giftCode", codes[1]);
        } else {
            params.put("activityCode", crediMap.get("params"));
        }

        // The order number becomes outOrderNo, next to the fixed source "04" and the configured
        // grantSource.
        params.put("outOrderNo", crediMap.get("orderNum"));
        params.put("grantSource", suningConfig.getGrantSource());

        request.setHttpUrl(suningConfig.getVirtualUrl());

        Map<String, String> authParams = this.signParams(params);
        authParams.put("postType", "raw");
        authParams.put("unicodeType", "UTF-8");

        request.setAuthParams(authParams);

        return request;
    }

    //解析虚拟商品接口响应，失败时以异常信息作为errorMessage
    public String getVirtualResponse(SupplierRequest message, String body) {
        Map<String, String> talrevexDoc = new HashMap<String, String>();
        try {
            String aesKey = suningConfig.getTalrevexAesKey();
            Map<String, Object> ret = JSONObject.parseObject(body);
            if (null == ret) {
                // A null parse result is turned into a BizException, which the catch below reports
                // as fail.
                throw new BizException("开发者接口响应内容异常");
            }
            Map<String, Object> paramMap = SuningSignUtils.decrypt(aesKey, ret);
            String code = String.valueOf(paramMap.get("responseCode"));

            if (StringUtils.equals("0000", code)) {
                talrevexDoc.put("status", "success");
            } else {
                // A code other than "0000" is thrown, so the catch turns responseMsg into
                // errorMessage.
                throw new BizException(String.valueOf(paramMap.get("responseMsg")));
            }

            String data = JSONObject.toJSONString(paramMap);
            // The decrypted map is serialized again and cut to 1900 characters, so a
            // 2500-character JSON keeps only its first 1900.
            if (StringUtils.isNotBlank(data) && data.length() > 1900) {
                data = data.substring(0, 1900);
            }
            talrevexDoc.put("data", data);
        } catch (Exception e) {
            // Any exception, including a decryption failure, sets status to fail with the
            // exception message, and "data" is not set on this path.
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("errorMessage", e.getMessage());

            LOGGER.error("[SuningApi-getVirtualResponse] Params:[message={},body={}], Msg:苏宁金融-虚拟商品接口响应解析异常",
                    JSONObject.toJSONString(message), body, e);
        }
        return JsonTool.objectToJson(talrevexDoc);
    }
}
