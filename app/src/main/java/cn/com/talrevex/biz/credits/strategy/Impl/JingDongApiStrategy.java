/*
 * Builds the point-deduction request for a remote points service and reads its replies, for apps
 * whose id is a key of the config map. getMqSubCreditsHttpRequest reads order values from the
 * query string of the message URL and stores them in the message's authParams. It then returns a
 * signed JSON POST without sending it. parseCreditsRsp later reads the reply and, on success,
 * passes those same authParams to getCredits to fetch the balance. addSign signs both requests.
 * The add-credits and notify builders here return null.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.constant.JingDongConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JingDongApiStrategy implements ApiStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(JingDongApiStrategy.class);

    @Autowired
    private JingDongConfig jingDongConfig;

    @Resource(name = "httpClient")
    @CanAccessInsideNetwork
    private CloseableHttpClient httpClient;

    /**
     * Returns true only when appId is a key of the configured map; an empty map gives false.
     */
    public Boolean isJingDong(Long appId) {
        Set<Long> appIds = jingDongConfig.getConfigMap().keySet();
        if (CollectionUtils.isEmpty(appIds)) {
            return false;
        }

        return appIds.contains(appId);
    }

    /**
     * 扣减积分
     *
     * @param message
     * @return
     */
    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        String url = message.getHttpUrl();

        // With no '?' in the URL, indexOf returns -1 and substring(0) treats the whole URL as the
        // parameter string.
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);

        Long appId = message.getSubCreditsMsg().getAppId();
        // appId must be a key of the config map, as isJingDong checks, because the bean is
        // dereferenced below with no null check.
        JingDongConfig.JingDongConfigBean jingDongConfigBean = jingDongConfig.getConfigMap().get(appId);

        Map<String, String> authParams = message.getSubCreditsMsg().getAuthParams();
        // A non-empty map from the message is filled in place; otherwise a new map is used. Either
        // way it is set back on the message at the end, so parseCreditsRsp can read these values
        // later.
        if (MapUtils.isEmpty(authParams)) {
            authParams = Maps.newHashMap();
        }
        authParams.put("uid", params.get("uid"));
        authParams.put("appId", appId + "");
        authParams.put("orderNum", params.get("orderNum"));
        authParams.put("appKey", params.get("appKey"));
        // The secret is kept only in authParams so that getCredits can sign its own call after the
        // deduction; it does not go into the deduction body.
        authParams.put("appSecret", message.getSubCreditsMsg().getAppSecret());
        authParams.put("shopId", jingDongConfigBean.getShopId() + "");
        authParams.put("venderId", jingDongConfigBean.getVenderId() + "");
        message.getSubCreditsMsg().setAuthParams(authParams);

        HttpPost httpPost = new HttpPost(JingDongConfig.Api.CONSUMER_POINTS.getApiAbsolutePath(jingDongConfig));
        Map<String, String> map = Maps.newHashMap();
        map.put("businessId", params.get("orderNum"));
        // The amount is sent negated: credits "100" becomes points "-100". A missing or
        // non-numeric credits value throws NumberFormatException before any request is built.
        Integer credits = Integer.valueOf(params.get("credits"));
        map.put("points", (-credits) + "");
        map.put("desc", params.get("description"));
        map.put("uid", params.get("uid"));
        map.put("shopId", jingDongConfigBean.getShopId() + "");
        map.put("venderId", jingDongConfigBean.getVenderId() + "");
        // Adds appKey, timestamp and sign to the map, so they go into the JSON body below.
        addSign(params.get("appKey"), message.getSubCreditsMsg().getAppSecret(), map);

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        LOGGER.info("京东减积分，req={}", JSON.toJSONString(map));
        return httpPost;
    }

    /**
     * 加签
     *
     * @param appKey
     * @param appSecret
     * @param paramMap
     */
    private void addSign(String appKey, String appSecret, Map<String, String> paramMap) {
        // The secret is added only so that SignTool.sign includes it in the signed values.
        paramMap.put("appKey", appKey);
        paramMap.put("appSecret", appSecret);
        // A timestamp already in the map is kept; otherwise the current epoch milliseconds are
        // used.
        if (paramMap.get("timestamp") == null) {
            paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        }
        String sign = SignTool.sign(paramMap);

        // appSecret 只参与签名，不随请求发送
        paramMap.put("sign", sign);
        paramMap.remove("appSecret");
    }

    /**
     * 解析加/减积分接口返回结果
     *
     * @param body
     * @return
     */
    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        if (addCredits) {
            LOGGER.info("京东加积分，resp={}", body);
        } else {
            LOGGER.info("京东减积分，resp={}", body);
        }
        Map<String, String> map = Maps.newHashMap();
        // An empty or whitespace-only body is reported as a failure without attempting to parse
        // it.
        if (StringUtils.isBlank(body)) {
            map.put("status", "fail");
            map.put("errorMessage", "京东新增/扣减积分接口返回为空");
            return JSON.toJSONString(map);
        }

        String status;
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            // Success is read from the boolean "data" field. If that field is absent, unboxing at
            // the if below throws, and the outer catch reports a parse failure.
            Boolean success = jsonObject.getBoolean("data");
            String desc = jsonObject.getString("desc");

            if (success) {
                status = "ok";
                map.put("status", status);
                // bizId is the orderNum that getMqSubCreditsHttpRequest stored in authParams.
                map.put("bizId", authParams.get("orderNum"));

                // The response to a deduction carries no balance, so a second signed call fetches
                // it with the values stored in authParams. If that call fails, the deduction still
                // counts and the result carries no credits.
                try {
                    map.put("credits", String.valueOf(getCredits(authParams.get("uid"), authParams.get("venderId"), authParams.get("shopId"), authParams.get("appKey"), authParams.get("appSecret"))));
                } catch (Exception e) {
                    LOGGER.warn("京东查询积分失败，扣积分已成功，orderNum={}", authParams.get("orderNum"), e);
                }
            } else {
                status = "fail";
                map.put("status", status);
                // The reply's desc field becomes the error text. A blank desc falls back to a
                // fixed message, and longer text is cut to 255 characters, so a 300-character desc
                // keeps its first 255.
                String errorMsg = desc;
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = "积分不足";
                }
                if (StringUtils.length(errorMsg) > 255) {
                    errorMsg = errorMsg.substring(0, 255);
                }
                map.put("errorMessage", errorMsg);
            }
        } catch (Exception e) {
            LOGGER.error("京东新增/扣减积分接口解析错误:{}--是否新增:{}", body, addCredits, e);
            map.put("status", "fail");
            map.put("errorMessage", "京东新增/扣减积分解析结果错误");
        }
        LOGGER.info("京东加减积分定制返回，map={}", JSON.toJSONString(map));
        return JSONObject.toJSONString(map);
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        return null;
    }

    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        return null;
    }

    /**
     * Posts a signed JSON query with uid, venderId and shopId and returns the balance from the
     * "data" field. An I/O error, a blank body, a "success" flag that is not true, or a null data
     * value each throw ThirdpatyException.
     */
    public Long getCredits(String uid, String venderId, String shopId, String appkey, String appSecret) {
        String url = JingDongConfig.Api.GET_CUSTOMER_POINTS.getApiAbsolutePath(jingDongConfig);
        Map<String, String> params = Maps.newHashMap();
        params.put("uid", uid);
        params.put("venderId", venderId);
        params.put("shopId", shopId);
        addSign(appkey, appSecret, params);
        LOGGER.info("京东查询积分，req={}", JSON.toJSONString(params));

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        String resp;
        // try-with-resources closes the response after its body is read.
        try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
            resp = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            LOGGER.warn("京东，查询积分，异常，url={}", url, e);
            throw new ThirdpatyException("京东，查询积分，异常");
        }
        LOGGER.info("京东查询积分，resp={}", resp);
        if (StringUtils.isBlank(resp)) {
            throw new ThirdpatyException("京东查询积分失败");
        }
        Boolean success = JSON.parseObject(resp).getBoolean("success");
        // BooleanUtils.isTrue treats a missing (null) flag as false, so it counts as a failure.
        if (!BooleanUtils.isTrue(success)) {
            throw new ThirdpatyException("京东查询积分失败");
        }
        Long point = JSON.parseObject(resp).getLong("data");
        if (point == null) {
            throw new ThirdpatyException("京东查询积分失败");
        }
        return point;
    }
}
