/*
 * After an add-credits callback, dealCredits checks that the developer answered with JSON whose
 * status is ok or success. It then has the injected query API build a balance request, sends it on
 * the shared httpClient and, if a balance comes back, writes it into that JSON as credits. Every
 * early return or failure leaves resp as it was, apart from a request-building error, which
 * propagates.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.HttpUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 加积分结束后，向加积分接口不返回积分余额的开发者查询用户积分余额，写回加积分结果
 */
@Service
public class CustomQueryCreditsToDeveloper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomQueryCreditsToDeveloper.class);

    @Autowired
    private ErweihuoApi erweihuoApi;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * 加积分成功（completed 且 status 为 ok/success）时查询积分余额，放入结果的 credits 字段；
     * 加积分失败或查询失败时结果不变
     */
    public void dealCredits(HttpMessageDO message, CreditsMessageDto req, CreditsCallbackMessage resp) {
        // Only a completed exchange with a non-blank body goes further. Failed and cancelled
        // callbacks return at once.
        if (!"completed".equals(resp.getCallbackType()) || StringUtils.isBlank(resp.getMessage())) {
            return;
        }
        JSONObject result;
        try {
            result = JSON.parseObject(resp.getMessage());
        } catch (Exception e) {
            LOGGER.warn("加积分结果不是json，不查询积分余额，bizId={}, body={}", req.getRelationId(), resp.getMessage());
            return;
        }
        // status is compared case-insensitively, so "OK" and "Success" also pass. A missing
        // status, or a body of JSON null, returns without querying.
        if (result == null || !("ok".equalsIgnoreCase(result.getString("status")) || "success".equalsIgnoreCase(result.getString("status")))) {
            return;
        }
        // A null balance, meaning the query failed or gave no credits, leaves the message
        // untouched.
        Long credits = queryCredits(req);
        if (credits != null) {
            result.put("credits", credits);
            // The stored message becomes the re-serialized JSON with credits added, not the
            // developer's original text.
            resp.setMessage(HttpRequestLog.subBody(result.toJSONString()));
        }
    }

    private Long queryCredits(CreditsMessageDto req) {
        // Built outside the try, so an error while building the request reaches dealCredits'
        // caller instead of becoming null.
        HttpRequestBase request = erweihuoApi.getQueryCreditsRequest(req);
        HttpUtils.resetTimeOut(request);
        // try-with-resources closes the response and releases its connection back to the shared
        // client.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            HttpRequestLog.logUrl("[action queryCredits] [bizId " + req.getRelationId() + "] [url " + request.getURI() + "] [body " + body + "]");
            return erweihuoApi.parseQueryCreditsRsp(body);
        } catch (Exception e) {
            LOGGER.warn("查询积分余额异常，appId={}, bizId={}", req.getAppId(), req.getRelationId(), e);
            // Network and read errors become null, which dealCredits treats as having no balance.
            return null;
        }
    }
}
