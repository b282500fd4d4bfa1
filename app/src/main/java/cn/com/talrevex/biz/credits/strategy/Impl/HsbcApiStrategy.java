/*
 * Calls HSBC endpoints with a sealed JSON body and parses the plaintext that comes back into DTOs.
 * Each public method builds its request JSON and picks its URL, then hands both to post together
 * with the platform app id. post chooses the keys and token for that app id, seals the envelope,
 * sends it, then opens and verifies the response. The user-info URL comes from HsbcTool, while the
 * other URLs come from per-app maps in HsbcConfig through findUrl. Any failure along that path is
 * logged by the public method and becomes null or an empty list, never an exception.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.dto.hsbc.common.HsbcRespBody;
import cn.com.talrevex.dto.hsbc.common.HsbcRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageDto;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageParam;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;
import cn.com.talrevex.tool.HttpUtils;
import cn.com.talrevex.tool.hsbc.HsbcTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 汇丰接口：用户信息、积分任务列表、任务状态、资讯分页。
 * 请求：POST json，头 Authorization 为 "JWS " jwt-token（claims: appId），体为数字信封
 * {"key": 汇丰公钥RSA加密的AES密钥, "iv": 汇丰公钥RSA加密的向量, "signature": 平台私钥对明文的签名, "bizData": AES加密的明文}，
 * 均为Base64。响应 {"data": 同样的信封}，用平台私钥解出AES密钥和向量、解密bizData，再用汇丰公钥验签。
 */
@Service
public class HsbcApiStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(HsbcApiStrategy.class);

    @Resource
    private HsbcTool hsbcTool;

    @Resource
    private HsbcConfig hsbcConfig;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * 按汇丰openId查询用户信息
     */
    public UserInfoDto getUserInfo(String hsbcOpenId, String hsbcAppId, Long talrevexAppId) {
        // Any failure returns null, including a missing URL, a rejected response or a failed
        // signature check.
        try {
            Map<String, String> biz = new HashMap<>();
            biz.put("openId", hsbcOpenId);
            biz.put("appId", hsbcAppId);
            String plain = post(hsbcTool.findUserInfoUrlByAppId(talrevexAppId), JSON.toJSONString(biz), talrevexAppId);
            return JSON.parseObject(plain, UserInfoDto.class);
        } catch (Exception e) {
            LOGGER.warn("[hsbc]获取用户信息失败 hsbcOpenId={} hsbcAppId={} appId={}", hsbcOpenId, hsbcAppId, talrevexAppId, e);
            return null;
        }
    }

    /**
     * 积分任务列表
     */
    public List<HsbcPointTask> queryPointTaskList(Long talrevexAppId) {
        try {
            // A missing or blank URL for this app makes findUrl throw, and the catch turns that
            // into an empty list. A null parse result also becomes an empty list, so callers can
            // always iterate.
            String url = findUrl(hsbcConfig.getAppId2PointTaskListUrlMap(), talrevexAppId, "pointTaskListUrl");
            String plain = post(url, "{}", talrevexAppId);
            List<HsbcPointTask> tasks = JSON.parseArray(plain, HsbcPointTask.class);
            return tasks == null ? Collections.emptyList() : tasks;
        } catch (Exception e) {
            LOGGER.warn("[hsbc]查询积分任务列表失败 appId={}", talrevexAppId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 用户积分任务状态
     */
    public TaskStatusRespData doTaskStatusQuery(TaskStatusQuery queryParams) {
        // The app id is read before the try, so a null queryParams throws out of the method
        // instead of returning null. The whole query object is sent as the request body.
        Long talrevexAppId = queryParams.getTalrevexAppId();
        try {
            String url = findUrl(hsbcConfig.getAppId2PointTaskStatusUrlMap(), talrevexAppId, "pointTaskStatusUrl");
            String plain = post(url, JSON.toJSONString(queryParams), talrevexAppId);
            return JSON.parseObject(plain, TaskStatusRespData.class);
        } catch (Exception e) {
            LOGGER.warn("[hsbc]查询任务状态失败 queryParams={}", JSON.toJSONString(queryParams), e);
            return null;
        }
    }

    /**
     * 资讯分页
     */
    public HsbcNewsPageDto queryNewsByPage(HsbcNewsPageParam pageParam, Long talrevexAppId) {
        try {
            String url = findUrl(hsbcConfig.getAppId2NewsPageUrlMap(), talrevexAppId, "newsPageUrl");
            String plain = post(url, JSON.toJSONString(pageParam), talrevexAppId);
            return JSON.parseObject(plain, HsbcNewsPageDto.class);
        } catch (Exception e) {
            LOGGER.warn("[hsbc]查询资讯失败 appId={} pageParam={}", talrevexAppId, JSON.toJSONString(pageParam), e);
            return null;
        }
    }

    private static String findUrl(Map<String, String> appId2UrlMap, Long appId, String name) {
        // The maps are keyed by the decimal text of the app id. For example, appId 1001 looks up
        // "1001", and a null appId looks up "null".
        String url = appId2UrlMap == null ? null : appId2UrlMap.get(String.valueOf(appId));
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException(String.format("汇丰%s查询失败，appId = %s", name, appId));
        }
        return url;
    }

    /**
     * 发送数字信封请求，返回验签通过的响应明文
     */
    private String post(String url, String plainText, Long appId) throws Exception {
        // Both keys are chosen per app id. The HSBC public key seals the request's key material
        // and later verifies the response; our private key signs the request and opens the
        // response's key material.
        PublicKey hsbcPublicKey = hsbcTool.findHsbcPublicKeyByAppId(appId);
        PrivateKey talrevexPrivateKey = hsbcTool.findTalrevexPrivateKeyByAppId(appId);

        // A fresh AES key and vector are generated for every request, so no key material is reused
        // between calls.
        byte[] aesKey = hsbcTool.generateAesKey();
        byte[] vector = hsbcTool.generateAesVector();
        JSONObject envelope = new JSONObject();
        envelope.put("key", Base64.encodeBase64String(hsbcTool.rsaEncrypt(aesKey, hsbcPublicKey)));
        envelope.put("iv", Base64.encodeBase64String(hsbcTool.rsaEncrypt(vector, hsbcPublicKey)));
        // The signature covers the plaintext rather than bizData, so it can only be checked after
        // decryption.
        envelope.put("signature", hsbcTool.sign(plainText, talrevexPrivateKey));
        envelope.put("bizData", hsbcTool.aesEncrypt(plainText, aesKey, vector));

        Map<String, Object> claims = new HashMap<>();
        claims.put("appId", String.valueOf(appId));

        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", hsbcTool.generateToken(claims, appId));
        post.setEntity(new StringEntity(envelope.toJSONString(), ContentType.APPLICATION_JSON));
        HttpUtils.resetTimeOut(post);

        String body;
        // Try-with-resources closes the response once the body has been read into a string. UTF-8
        // is used when the entity names no charset.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
        HsbcRespBody respBody = JSON.parseObject(body, HsbcRespBody.class);
        HsbcRespData data = respBody == null ? null : respBody.getHsbcRespData();
        // A response without a data envelope, or with a blank cipher text, is rejected with the
        // raw body in the message. The public methods catch and log it.
        if (Objects.isNull(data) || StringUtils.isBlank(data.getCipherText())) {
            throw new IllegalStateException("[hsbc]响应无数据 url=" + url + " body=" + body);
        }
        // The response's AES key and vector are opened with our private key; both are needed
        // before the cipher text can be decrypted.
        byte[] respKey = hsbcTool.rsaDecrypt(Base64.decodeBase64(data.getAesKey()), talrevexPrivateKey);
        byte[] respVector = hsbcTool.rsaDecrypt(Base64.decodeBase64(data.getAesIvps()), talrevexPrivateKey);
        String plain = hsbcTool.aesDecrypt(Base64.decodeBase64(data.getCipherText()), respKey, respVector);
        // The check runs on the decrypted plaintext, so plain is returned only after both
        // decryption and verification succeed.
        if (!hsbcTool.verifySign(Base64.decodeBase64(data.getSignature()), hsbcPublicKey, plain)) {
            throw new IllegalStateException("[hsbc]响应验签失败 url=" + url);
        }
        return plain;
    }
}
