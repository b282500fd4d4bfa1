/*
 * Builds a signed prize-tag validation request for one developer app and fires it at the app's
 * credits-consume notify url without waiting for the answer. The message's appId selects the app.
 * Its appKey, a fixed type and a millisecond timestamp are signed together with the app secret,
 * and the secret is dropped before the query string is assembled. The GET goes through
 * NotifyHttpClientPool with a callback that only logs the response body, the failure or the
 * cancellation.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.thirdparty.mq.msg.ValidatePrizeTagMsg;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpRequestLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 开发者应用的奖品标记校验：把校验消息推给开发者
 */
@Service
public class DevAppTrustConfService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DevAppTrustConfService.class);

    /**
     * Sent as the "type" parameter and also used as the prefix of every log line written here.
     */
    private static final String TYPE = "validatePrizeTag";

    @Autowired
    private AppDAO appDAO;
    @Autowired
    private NotifyHttpClientPool notifyHttpClientPool;

    /**
     * Sends the app's developer a signed GET (appKey, type, timestamp, sign) at the app's notify
     * url. A message without an app, or an app without a notify url, is logged and dropped; the
     * answer is only logged.
     */
    public void sendDevPrizeTagMsg(ValidatePrizeTagMsg msg) {
        // A null message or a null appId ends the call before any lookup, so nothing is sent.
        if (msg == null || msg.getAppId() == null) {
            LOGGER.warn("奖品标记校验消息为空");
            return;
        }
        AppDO app = appDAO.findAppSimple(msg.getAppId());
        // The isBlank check also guarantees the url is non-null, which the trim() call when the
        // url is assembled relies on.
        if (app == null || StringUtils.isBlank(app.getCreditsConsumeNotifyUrl())) {
            LOGGER.warn("appId:{} notifyUrl is empty", msg.getAppId());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appKey", app.getAppKey());
        params.put("type", TYPE);
        // Milliseconds since the epoch, taken as a decimal string.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // appSecret只参与签名，不随请求发出
        params.put("appSecret", appDAO.getAppSecret(app));
        // The sign covers only the entries present at this point, so any parameter added after
        // this line would travel unsigned, and the secret must be removed only after signing.
        params.put("sign", SignTool.sign(params));
        params.remove("appSecret");

        final String url = AssembleTool.assembleUrl(app.getCreditsConsumeNotifyUrl().trim(), params);
        HttpRequestLog.logUrl("[action " + TYPE + "] [tag request] [url " + url + "]");
        // submit returns before the response arrives; failure is logged and not retried, and the
        // caller is never told the outcome.
        notifyHttpClientPool.submit(app.getId(), new HttpGet(url), new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                try {
                    // Reading the body can throw; it is caught here so the exception does not
                    // escape the completion callback.
                    String body = EntityUtils.toString(response.getEntity());
                    HttpRequestLog.logUrl("[action " + TYPE + "] [tag response] [url " + url + "] [body "
                            + HttpRequestLog.subBody(body) + "]");
                } catch (Exception e) {
                    LOGGER.error(TYPE + " completed, url:" + url, e);
                }
            }

            @Override
            public void failed(Exception ex) {
                LOGGER.warn(TYPE + " failed, url:" + url, ex);
            }

            @Override
            public void cancelled() {
                LOGGER.warn(TYPE + " cancelled, url:{}", url);
            }
        });
    }
}
