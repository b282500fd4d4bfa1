/*
 * Builds prize-delivery requests for a configured remote endpoint. The params, uid and orderNum
 * query values are copied into auth params together with the account, channel, REQURL, a timestamp
 * and a token, and the request is repointed at the configured base URL. The token comes from a
 * JSON POST of the same credentials to that URL and is read from resultObj.TOKEN. It is stored in
 * Redis per app id for 20 minutes. Replies count as success only when resultCode is "0".
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.HeBeiMobileConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class HeBeiMobileApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeBeiMobileApi.class);

    @Autowired
    private HeBeiMobileConfig heBeiMobileConfig;

    @Resource(name = "stringRedisTemplate")
    private StringRedisTemplate stringRedisTemplate;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * The app id is appended to this prefix, so each app keeps its own token in Redis.
     */
    private static final String TOKEN_CACHE_KEY = "heBeiMobileToken_";

    /**
     * 是否河北移动发券
     */
    public boolean isHeBeiMobile(Long appId) {
        return heBeiMobileConfig.isHeBeiMobile(appId);
    }

    /**
     * 获取token的缓存key
     */
    private String getTokenCacheKey(Long appId) {
        return TOKEN_CACHE_KEY + appId;
    }

    /**
     * 获取token，开启缓存时优先从缓存读取
     */
    private String getToeknByCache(Long appId) {
        // Apps outside the configuration get a null token, which goes into the TOKEN request
        // parameter as null.
        if (!heBeiMobileConfig.isHeBeiMobile(appId)) {
            return null;
        }
        String key = getTokenCacheKey(appId);
        // Redis is read only when cache reading is enabled, but a newly fetched token is written
        // back either way.
        if (heBeiMobileConfig.getTokenByCache()) {
            String token = stringRedisTemplate.opsForValue().get(key);
            if (StringUtils.isNotBlank(token)) {
                return token;
            }
        }
        // 重新请求token并重置token缓存过期时间
        String token = getTokenHttp();
        // A blank token is not cached, so the next call fetches again.
        if (StringUtils.isNotBlank(token)) {
            stringRedisTemplate.opsForValue().set(key, token, 20, TimeUnit.MINUTES);
        }
        return token;
    }

    /**
     * 获取token http接口
     */
    private String getTokenHttp() {
        Map<String, String> params = new HashMap<>();
        params.put("ASKACC", heBeiMobileConfig.getAskacc());
        params.put("ASKPWD", heBeiMobileConfig.getAskcode());
        params.put("CHANNEL_CODE", heBeiMobileConfig.getChannelCode());
        params.put("REQURL", heBeiMobileConfig.getRequestUrlToken());
        String url = heBeiMobileConfig.getUrl();
        LOGGER.info("河北移动-获取token接口，请求url:{}, 账号:{}, 渠道:{}", url, params.get("ASKACC"), params.get("CHANNEL_CODE"));
        // The token call posts to the same base URL as prize delivery. Its body differs only in
        // carrying the token REQURL and no order fields.
        HttpPost httpPost = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(JSON.toJSONString(params), "UTF-8");
        httpPost.setEntity(stringEntity);
        String token = null;
        // try-with-resources closes the response. A missing entity or an IOException gives null.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            LOGGER.info("河北移动-获取token-返回response:{}", JSON.toJSON(response));
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            String result = EntityUtils.toString(entity);
            LOGGER.info("河北移动-获取token-返回HttpEntity:{}", result);
            token = parseTokenResponse(result);
        } catch (IOException e) {
            LOGGER.warn("发送请求失败", e);
        }
        return token;
    }

    /**
     * 解析token返回体，取resultObj中的TOKEN
     */
    private String parseTokenResponse(String result) {
        // Malformed JSON, a null parse result or a missing resultObj all give null. For a body
        // like {"resultObj":{"TOKEN":"t1"}} the result is t1.
        JSONObject responseBody;
        try {
            responseBody = JSON.parseObject(result);
        } catch (Exception e) {
            LOGGER.warn("河北移动-解析返回数据，result:{}, JSON.parseObject:", result, e);
            return null;
        }
        if (responseBody == null) {
            return null;
        }
        JSONObject resultObj = responseBody.getJSONObject("resultObj");
        if (null != resultObj) {
            return resultObj.getString("TOKEN");
        }
        return null;
    }

    /**
     * 发送虚拟请求
     */
    public SupplierRequest getVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        // If the URL has no '?', the whole URL is treated as the query string.
        String authParams = url.substring(url.indexOf('?')+1);
        Map<String, String> requestParams = buildVirtualRequestParams(Long.valueOf(request.getAppId()), authParams);
        // The original URL is replaced by the configured base URL, so the order data travels only
        // in the auth params.
        request.setHttpUrl(heBeiMobileConfig.getUrl());
        request.setAuthParams(requestParams);
        return request;
    }

    /**
     * 构造虚拟请求参数
     */
    private Map<String, String> buildVirtualRequestParams(Long appId, String authParams) {
        Map<String, String> authParamMap = AssembleTool.getUrlParams(authParams);
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("ASKACC", heBeiMobileConfig.getAskacc());
        requestParams.put("ASKPWD", heBeiMobileConfig.getAskcode());
        requestParams.put("CHANNEL_CODE", heBeiMobileConfig.getChannelCode());
        requestParams.put("REQURL", heBeiMobileConfig.getRequestUrlSendCard());
        // The query's params value becomes Prize_id, uid becomes MOBILE and orderNum becomes
        // order_id.
        requestParams.put("Prize_id", authParamMap.get("params"));
        requestParams.put("MOBILE", authParamMap.get("uid"));
        // Local time in the JVM's default time zone.
        requestParams.put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        requestParams.put("order_id", authParamMap.get("orderNum"));
        // This may make the token HTTP call when no cached token is usable, so building the
        // parameters can block on the remote service.
        requestParams.put("TOKEN", getToeknByCache(appId));
        return requestParams;
    }

    /**
     * 虚拟请求返回解析，resultCode为"0"表示成功
     */
    public String getVirtualResponse(SupplierRequest message, String body) {
        Map<String, String> talrevexDoc = new HashMap<>();
        try {
            JSONObject resultJson = JSON.parseObject(body);
            if (null == resultJson) {
                throw new BizException("河北移动-虚拟商品发奖-开发者接口响应内容异常");
            }
            String status = resultJson.getString("resultCode");
            // Any resultCode other than "0" throws with resultMsg, which becomes the errorMessage
            // of the fail document.
            if (!Objects.equals("0", status)) {
                throw new BizException(resultJson.getString("resultMsg"));
            }
            talrevexDoc.put("status", "success");
            talrevexDoc.put("data", body);
        } catch (Exception e) {
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("errorMessage", e.getMessage());
            LOGGER.info("[HeBeiMobileApi-getVirtualResponse] Params:[orderId={},body={}], Msg:河北移动-虚拟商品接口响应解析异常", message.getOrderId(), body, e);
        }
        return JsonTool.objectToJson(talrevexDoc);
    }
}
