/*
 * Builds signed JSON POST requests that deduct or grant credits through a remote points service,
 * and turns that service's replies into a small status JSON. Both request builders follow the same
 * steps. They look up the per-app settings in UnionPayCreditsJiDianConstants, resolve the
 * consumer's openId through UnionCommonApi, and fill a parameter map. They then sign the map with
 * the private key from UnionPayConstants and only afterwards replace the plain point amount with
 * its encrypted form. Every request built here shares one RequestConfig.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.tools.RandomCodeUtil;
import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.biz.credits.UnionCommonApi;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.config.UnionPayCreditsJiDianConstants;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.credits.sdk.AddCreditsParams;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnionPayCreditsJiDianApiStrategy implements ApiStrategy {
    private static Logger logger = LoggerFactory.getLogger(UnionPayCreditsJiDianApiStrategy.class);
    @Autowired
    private UnionPayCreditsJiDianConstants unionPayCreditsJiDianConstants;
    @Autowired
    private UnionPayConstants unionPayConstants;
    /**
     * Connect and socket timeouts are 5000 ms each, and the wait for a pooled connection is 2000
     * ms. FIVE_SECONDS can be used here before its declaration because a static final int set from
     * a literal is a constant expression.
     */
    private final RequestConfig config = RequestConfig.custom().setConnectTimeout(FIVE_SECONDS).setSocketTimeout(FIVE_SECONDS).setConnectionRequestTimeout(2 * 1000).build();
    private static final int FIVE_SECONDS = 5000;
    private static final int TEN_SECONDS = 5000;
    @Autowired
    private UnionCommonApi unionCommonApi;

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        logger.info("UnionPayCreditsJiDianApiStrategy,getMqSubCreditsHttpRequest:{}", JSONObject.toJSONString(message));
        SubCreditsMsgDto subCreditsMsg = message.getSubCreditsMsg();
        Long appId = subCreditsMsg.getAppId();
        CreditConsumeParams creditConsumeParams = subCreditsMsg.getCreditConsumeParams();
        // getJiDianConfig returns null for an app id that is not in the configured map, so the
        // next line needs the message's app to be configured.
        UnionPayCreditsJiDianConstants.JidianConfig jiDianConfig = unionPayCreditsJiDianConstants.getJiDianConfig(appId);
        Map<String, String> params = new HashMap<>();
        params.put("appId", jiDianConfig.getUnionAppId()); //外来参数，从接口获得
        //接口参数
        params.put("sysId", jiDianConfig.getSysId());//租户号
        // Only the pair's key, the openId, is used in this method.
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(subCreditsMsg.getConsumerId(), jiDianConfig.getUnionAppId());
        String openId = userOpenIdAndMobile.getKey();
        params.put("openId", openId);                   //openid
        params.put("costSource", jiDianConfig.getCostSource());   //积分值类别
        params.put("transSeqId", creditConsumeParams.getOrderNum());    //扣积分订单号
        //yyyyMMddHHmmss
        params.put("transTs", DateUtil.format(new Date(), "yyyyMMddHHmmss"));    //消费时间
        // This plain string is what the signature below covers; the encrypted form replaces it
        // only after signing.
        String credits = creditConsumeParams.getCredits().toString();
        params.put("pointAt", credits);               //消费积分，加密
        params.put("transDigest", creditConsumeParams.getDescription());   //消费摘要
        params.put("descCode", "costSource");           //积分分类码
        //公共参数
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));   //时间戳
        params.put("nonceStr", UnionPayBankUtil.createNonceStr());
        // The signature covers every entry put so far, including the plain pointAt. Entries added
        // after this line would be outside it.
        params.put("signature", UnionPayBankUtil.sign(params, unionPayConstants.getPrivateKey()));          //私钥签名
        try {
            String symmetricKey = jiDianConfig.getSymmetricKey();
            // Overwrites pointAt in place, so the body carries the encrypted amount while the
            // signature was computed over the plain one. Keep this step after signing. Any failure
            // here surfaces as ThirdpatyException.
            params.put("pointAt", DES3Tool.getEncryptedValue(credits, symmetricKey));
        } catch (Exception e) {
            throw new ThirdpatyException("加密失败");
        }
        // The target URL comes from the message, not from the per-app config.
        HttpPost post = new HttpPost(message.getHttpUrl());
        post.setConfig(config);
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        logger.info("UnionPayCreditsJiDianApiStrategy,getAddCreditsMessageRequest:{}", JSONObject.toJSONString(message));
        String appId = message.getAppId();
        AddCreditsParams addCreditsParams = message.getAddCreditsParams();
        // The app id and consumer id arrive as strings. Long.valueOf throws NumberFormatException
        // if either is not a decimal number.
        UnionPayCreditsJiDianConstants.JidianConfig jiDianConfig = unionPayCreditsJiDianConstants.getJiDianConfig(Long.valueOf(appId));
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(Long.valueOf(message.getConsumerId()), jiDianConfig.getUnionAppId());
        String openId = userOpenIdAndMobile.getKey();
        Map<String, String> params = new HashMap<>();
        params.put("appId", jiDianConfig.getUnionAppId()); //外来参数，从接口获得
        //接口参数
        params.put("sysId", jiDianConfig.getSysId());   //租户号
        params.put("openId", openId);                   //openid
        params.put("getSource", jiDianConfig.getGetSource());   //积分值类别
        // A sub-order number takes priority. When it is null or "", the main order number is used,
        // so subOrderNum "" with orderNum "A1" sends transSeqId "A1".
        if (StringUtils.isNotEmpty(addCreditsParams.getSubOrderNum())) {
            params.put("transSeqId", addCreditsParams.getSubOrderNum());    //发积分订单号
        } else {
            params.put("transSeqId", addCreditsParams.getOrderNum());    //发积分订单号
        }
        //yyyyMMddHHmmss
        params.put("transTs", DateUtil.format(new Date(), "yyyyMMddHHmmss"));    //发放时间
        String pointAt = addCreditsParams.getCredits().toString();
        params.put("pointAt", pointAt);               //发放积分
        params.put("transDigest", addCreditsParams.getDescription());   //发放摘要
        params.put("descCode", "getSource");            //积分分类码
        params.put("inMode", "0");                      //标记积分发放模式

        //公共参数
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));   //时间戳
        params.put("nonceStr", UnionPayBankUtil.createNonceStr());
        // Same order as in the deduction request: sign over the plain pointAt first, then encrypt
        // it.
        params.put("signature", UnionPayBankUtil.sign(params, unionPayConstants.getPrivateKey()));          //私钥签名
        try {
            String symmetricKey = jiDianConfig.getSymmetricKey();
            params.put("pointAt", DES3Tool.getEncryptedValue(pointAt, symmetricKey));
        } catch (Exception e) {
            throw new ThirdpatyException("加密失败");
        }
        HttpPost post = new HttpPost(message.getHttpUrl());
        post.setConfig(config);
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }


    /**
     * The result depends only on the body. It returns {"status":"ok","bizId":...} or
     * {"status":"fail","errorMessage":...} as a JSON string.
     */
    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        logger.info("UnionPayCreditsJiDianApiStrategy,parseCreditsRsp:{}", body);
        // An empty body reads as an empty object, so it is reported as a failure.
        JSONObject json = StringUtils.isBlank(body) ? new JSONObject() : JSONObject.parseObject(body);
        String resp = json.getString("resp");
        String msg = json.getString("msg");
        JSONObject ret = new JSONObject();
        // Only a resp of exactly "00" counts as success. A missing resp (null) or any other code
        // takes the failure branch.
        if (Objects.equals(resp, "00")) {
            ret.put("status", "ok");
            // bizId is generated locally, not read from the reply. It is the current millis, then
            // "T", then RandomCodeUtil.getNumCode(4); for example 1700000000123 and "0427" give
            // "1700000000123T0427".
            ret.put("bizId", String.valueOf(System.currentTimeMillis()) + "T" + RandomCodeUtil.getNumCode(4));
        } else {
            ret.put("status", "fail");
            ret.put("errorMessage", msg);
        }
        return ret.toJSONString();
    }
}
