/*
 * Sends one virtual-currency deduction to a developer asynchronously and publishes the outcome as
 * a CreditsCallbackMessage on the caller's topic. submit builds the HTTP request once and hands it
 * to the pool with the appId. A completed response is read (gunzipped when flagged), passed
 * through CustomService and sent as completed. A network failure resubmits the same request object
 * up to twice before a failed reply is sent, and a cancellation sends a failed reply at once.
 * sendCallback copies the request's identifying fields onto every reply.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.service.MessageService;
import cn.com.talrevex.thirdparty.dto.VirtualCurrencyMessage;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.CatLogTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.wolf.utils.NumberUtils;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 远程调用开发者扣减虚拟货币，结果通过回调消息返回
 */
@Service
public class SubVirtualCurrencyToDeveloper {

    private static final Logger LOG = LoggerFactory.getLogger(SubVirtualCurrencyToDeveloper.class);

    /**
     * 请求失败（网络异常）时的最大重试次数
     */
    private static final int MAX_RETRY_TIMES = 2;

    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;
    @Autowired
    private MessageService messageService;
    @Autowired
    private CustomService customService;

    /**
     * 异步发起扣减请求，完成、失败或取消后把结果发到回调topic
     *
     * @param http       已构建的请求，首次提交为null时按request构建，重试时复用
     * @param retryTimes 已重试次数，首次提交为0
     */
    public void submit(final VirtualCurrencyMessage request, final String callbackTopic, final String msgTag, final String msgKey,
                       HttpRequestBase http, final int retryTimes) {
        CatLogTool.printCat("sub-virtual-currency-submit-count");
        // Retries pass the already built request back in, so buildRequest, and with it the removal
        // of appSecret, runs only on the first attempt.
        final HttpRequestBase httpRequest = http != null ? http : buildRequest(request);

        HttpRequestLog.logUrl("[action subVirtualCurrency] [request bizId " + request.getRelationId() + "] [type " + request.getRelationType() + "] [url " + request.getHttpUrl() + "]" +
                "[authParams " + request.getAuthParams() + "][consumerId " + request.getConsumerId() + "][retryTimes " + retryTimes + "]");

        httpAsyncClientPool.submit(request.getAppId(), httpRequest, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                // Created before the try, so finally can still send a reply if reading the body
                // throws. That reply has callbackType completed and a null message.
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                try {
                    resp.setCallbackType("completed");
                    String result;
                    Header header = response.getEntity().getContentEncoding();
                    // Decompresses only when a Content-Encoding header is present and its text
                    // contains gzip. Otherwise the entity is read as is.
                    if (header != null && header.toString().contains("gzip")) {
                        result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                    }
                    // 个别开发者的响应需转为标准格式，appId非数字时按0处理
                    String body = customService.getResponseCredits(NumberUtils.parseLong(request.getAppId(), 0L), result, true, request.getAuthParams());
                    resp.setMessage(HttpRequestLog.subBody(body));
                } catch (Exception e) {
                    LOG.error("subVirtualCurrency completed", e);
                } finally {
                    // finally sends exactly one reply for each completed response, even when
                    // decoding or normalizing fails.
                    sendCallback(request, resp, callbackTopic, msgTag, msgKey);
                }
            }

            @Override
            public void failed(Exception ex) {
                LOG.error("subVirtualCurrency failed bizId:" + request.getRelationId() + " bizType:" + request.getRelationType() + " retryTimes:" + retryTimes, ex);
                // 网络异常时重试，开发者按订单号幂等处理
                if (retryTimes < MAX_RETRY_TIMES) {
                    // Resubmits the same request object with retryTimes increased by one. The
                    // bound check above stops the chain after two retries.
                    submit(request, callbackTopic, msgTag, msgKey, httpRequest, retryTimes + 1);
                    // The return keeps a retried attempt from also sending a failed reply now. The
                    // retry sends its own reply when it ends.
                    return;
                }
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                resp.setCallbackType("failed");
                // The message is the exception's class name and its text, for example
                // java.net.SocketTimeoutException:Read timed out.
                resp.setMessage(ex.getClass().getName() + ":" + ex.getMessage());
                sendCallback(request, resp, callbackTopic, msgTag, msgKey);
            }

            @Override
            public void cancelled() {
                LOG.error("subVirtualCurrency cancelled bizId:" + request.getRelationId() + " bizType:" + request.getRelationType());
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                // A cancellation is reported with callbackType failed, not a type of its own, and
                // it is never retried.
                resp.setCallbackType("failed");
                resp.setMessage("http cancelled");
                sendCallback(request, resp, callbackTopic, msgTag, msgKey);
            }
        });
    }

    /**
     * httpType为post时以authParams（去掉appSecret）组装POST，否则GET请求httpUrl
     */
    private HttpRequestBase buildRequest(VirtualCurrencyMessage request) {
        // Compared case-sensitively: only the exact string "post" builds a POST. Anything else,
        // including null, sends a GET to httpUrl.
        if ("post".equals(request.getHttpType())) {
            Map<String, String> authParams = request.getAuthParams();
            // A null or empty map skips the removal and is passed to AssembleTool as is.
            if (MapUtils.isNotEmpty(authParams)) {
                authParams.remove("appSecret");
            }
            return AssembleTool.assembleRequest(request.getHttpUrl(), authParams);
        }
        return new HttpGet(request.getHttpUrl());
    }

    /**
     * 回调消息带上请求标识，供订阅方匹配订单
     */
    private void sendCallback(VirtualCurrencyMessage request, CreditsCallbackMessage resp, String callbackTopic, String msgTag, String msgKey) {
        HttpRequestLog.logUrl("[action subVirtualCurrency] [response bizId " + request.getRelationId() + "] [type " + request.getRelationType() + "] [callback " + resp.getCallbackType() + "] [body " + resp.getMessage() + "]");
        // Any exception while copying fields or publishing is logged and not rethrown, so the
        // callback method always returns normally.
        try {
            resp.setRelationId(request.getRelationId());
            resp.setRelationType(request.getRelationType());
            resp.setParams(request.getParams());
            resp.setAppId(request.getAppId());
            resp.setConsumerId(request.getConsumerId());
            resp.setHttpUrl(request.getHttpUrl());
            // The reply goes to the caller's topic, tag and key as given. The body is the JSON of
            // resp with the copied fields.
            messageService.sendMsg(callbackTopic, msgTag, msgKey, JsonTool.objectToJson(resp));
        } catch (Exception e) {
            LOG.error("subVirtualCurrency callback: bizId:" + request.getRelationId() + " bizType:" + request.getRelationType(), e);
        }
    }
}
