/*
 * Sends credits and virtual-goods requests to developers' HTTP endpoints and reports the outcomes
 * over RocketMQ. subCredits and virtualExchange build an HttpRequestBase, trying customService's
 * merchant builders first and a generic request otherwise. They save a reconciliation record and
 * submit the request asynchronously. Each FutureCallback outcome builds a result DTO and publishes
 * it to the callback topic and tag named in the incoming message. A completed subtraction with
 * code 1 is also saved as a consumer credits log on a separate executor. addCredits stores a retry
 * row and hands off to AddCreditsToDeveloper, while notifyDeveloper and delayMsgNotify feed the
 * notify center.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsResultMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsType;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.api.enums.HttpRequestResultType;
import cn.com.talrevex.biz.credits.AddCreditsRetryJob;
import cn.com.talrevex.biz.credits.AddCreditsToDeveloper;
import cn.com.talrevex.biz.credits.ReconciliationBizService;
import cn.com.talrevex.biz.credits.WuFangZhaiApi;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.AddCreditsNoRetryConfig;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.RequestTypeEnum;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.thirdparty.dto.NotifyQueueDto;
import cn.com.talrevex.thirdparty.dto.SupplierResponseDto;
import cn.com.talrevex.thirdparty.enums.NotifyTypeEnum;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreditsServiceImpl implements CreditsService {

    private static final Logger LOG = LoggerFactory.getLogger(CreditsServiceImpl.class);
    @Autowired
    private ConsumerCreditsLogService consumerCreditsLogService;

    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;

    @Autowired
    private CustomService customService;

    @Autowired
    private RocketMQMsgProducer rocketMQMsgProducer;

    @Autowired
    private NotifyQueueDAO notifyQueueDAO;

    @Autowired
    private NotifyService notifyService;

    /**
     * Runs the credits-log saves off the HTTP callback thread; see saveCreditsLog.
     */
    @Resource(name = "httpCallbackExecutorService")
    private ExecutorService httpCallbackExecutorService;

    @Autowired
    private ReconciliationBizService reconciliationBizService;

    @Autowired
    private HttpMessageDAO httpMessageDAO;

    @Autowired
    private HttpRetryRulesService httpRetryRulesService;

    @Autowired
    private AddCreditsToDeveloper addCreditsToDeveloper;

    /**
     * Together with addCreditsNoRetryConfig, this decides which apps get no retry row in
     * addCredits.
     */
    @Autowired
    private WuFangZhaiApi wuFangZhaiApi;

    @Autowired
    private AddCreditsNoRetryConfig addCreditsNoRetryConfig;

    @Override
    public void subCredits(SubCreditsMsgDto subCreditsMsg) {
        // A null message is dropped silently: nothing is sent and no callback is published.
        if (subCreditsMsg == null) {
            return;
        }
        SubCreditsMsgWrapper subCreditsMsgWrapper = new SubCreditsMsgWrapper(subCreditsMsg);
        SubCreditsMsgWrapper request;
        try {
            // customService resolves the request and may rewrite the message. A BizException means
            // the message is not sent and nothing is published to its callback topic.
            request = customService.getRequestCredits(subCreditsMsgWrapper);
        } catch (BizException e) {
            LOG.info("扣积分流程中断 aid={}, cid={}, rid={}, rType={}", subCreditsMsg.getAppId(), subCreditsMsg.getConsumerId(), subCreditsMsg.getRelationId(), subCreditsMsg.getRelationType());
            return;
        }
        // A merchant's own request comes first. httpType 2 builds the request from authParams
        // through AssembleTool. Any other value sends a GET to the URL as given.
        HttpRequestBase http = customService.getMqSubCreditsHttpRequest(request);
        if (http != null) {
            HttpRequestLog.logUrl("[action subCredits] [tag request] [bizId " + request.getSubCreditsMsg().getRelationId() + "] [url " + http.getURI() + "]");
        } else if (2 == request.getSubCreditsMsg().getHttpType()) {
            // Removes appSecret from the authParams map, which the next lines read again to
            // assemble the request and to write the log.
            Map<String, String> authParams = request.getSubCreditsMsg().getAuthParams();
            if (MapUtils.isNotEmpty(authParams)) {
                authParams.remove("appSecret");
            }
            http = AssembleTool.assembleRequest(request.getHttpUrl(), request.getSubCreditsMsg().getAuthParams());
            HttpRequestLog.logUrl("[action subCredits] [tag request]" +
                    " [bizId " + request.getSubCreditsMsg().getRelationId() + "]" +
                    " [type " + request.getSubCreditsMsg().getRelationType() + "]" +
                    " [post url " + request.getHttpUrl() + "]" +
                    "[authParams " + request.getSubCreditsMsg().getAuthParams() + "]" +
                    "[consumerId " + request.getSubCreditsMsg().getConsumerId() + "]"
            );
        } else {
            http = new HttpGet(request.getHttpUrl());
            HttpRequestLog.logUrl("[action subCredits] [tag request]" +
                    " [bizId " + request.getSubCreditsMsg().getRelationId() + "]" +
                    " [type " + request.getSubCreditsMsg().getRelationType() + "]" +
                    " [get url " + request.getHttpUrl() + "]" +
                    "[consumerId " + request.getSubCreditsMsg().getConsumerId() + "]"
            );
        }
        //保存对账请求日志（appSecret 已从 authParams 取出）
        reconciliationBizService.saveMqSubCreditsMsg(request);
        // Headers are set after the request object is final, so they apply whichever branch built
        // it. The reconciliation record is saved before the send, so it exists even when the send
        // fails.
        setHttpHeader(request.getSubCreditsMsg(), http, request);
        // The send is asynchronous. subCredits returns before any response arrives, and the
        // outcome is reported only through the callbacks below.
        httpAsyncClient(request, http);
    }

    private void httpAsyncClient(final SubCreditsMsgWrapper request, HttpRequestBase http) {
        // Requests are pooled per app id string. body is shared by the three callbacks and starts
        // empty, so failed and cancelled log an empty body.
        httpAsyncClientPool.submit(String.valueOf(request.getSubCreditsMsg().getAppId()), http, new FutureCallback<HttpResponse>() {
            String body = "";
            @Override
            public void completed(HttpResponse response) {
                SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
                try {
                    resp.setResultType(HttpRequestResultType.COMPLETED);
                    String result;
                    // The entity is gunzipped when the Content-Encoding header text contains gzip,
                    // which setHttpHeader asks for on some apps.
                    Header header = response.getEntity().getContentEncoding();
                    if (header != null && header.toString().contains("gzip")) {
                        result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                    }
                    // customService may transform the raw text first (a strategy reads the authParams
                    // its request left). The subBody result of it is what gets parsed and logged.
                    body = customService.getResponseCredits(request.getSubCreditsMsg().getAppId(), result, false, request.getSubCreditsMsg().getAuthParams());
                    // The reconciliation record gets the whole transformed body, while only the
                    // subBody form is parsed and logged.
                    reconciliationBizService.updateCreditsRsp(request, body, false);
                    parseResponseBody(resp,HttpRequestLog.subBody(body), request.getSubCreditsMsg().getAppId(), request.getSubCreditsMsg().getRelationId(), request.getSubCreditsMsg().getRelationType());
                } catch (Exception e) {
                    // An exception here leaves resp marked COMPLETED with whatever code parsing
                    // had set, possibly none. The finally block still publishes it.
                    LOG.error("toDeveloper completed", e);
                } finally {
                    // The callback tag doubles as the message key. Only this path reports the HTTP
                    // status code; failed and cancelled pass an empty code.
                    finallyBlock(request, resp,
                            request.getSubCreditsMsg().getCallbackTopic(),
                            request.getSubCreditsMsg().getCallbackTag(), request.getSubCreditsMsg().getCallbackTag(),
                            Integer.toString(response.getStatusLine().getStatusCode()),HttpRequestLog.subBody(body));
                }
            }

            @Override
            public void failed(Exception ex) {
                LOG.error("toDeveloper failed bizId:" + request.getSubCreditsMsg().getRelationId() + " bizType:" + request.getSubCreditsMsg().getRelationType(), ex);
                SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
                try {
                    resp.setResultType(HttpRequestResultType.FAILED);
                    // The exception message becomes the response text of a FAILED result.
                    resp.setResponse(ex.getMessage());
                } catch (Exception e) {
                    LOG.error("toDeveloper failed", e);
                } finally {
                    finallyBlock(request, resp,
                            request.getSubCreditsMsg().getCallbackTopic(),
                            request.getSubCreditsMsg().getCallbackTag(), request.getSubCreditsMsg().getCallbackTag(),
                            "",HttpRequestLog.subBody(body));
                }
            }

            @Override
            public void cancelled() {
                LOG.info("toDeveloper cancelled bizId:" + request.getSubCreditsMsg().getRelationId() + " bizType:" + request.getSubCreditsMsg().getRelationType());
                SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
                try {
                    resp.setResultType(HttpRequestResultType.CANCELLED);
                    resp.setResponse("http cancelled");
                } catch (Exception e) {
                    LOG.error("toDeveloper cancelled", e);
                } finally {
                    finallyBlock(request, resp,
                            request.getSubCreditsMsg().getCallbackTopic(),
                            request.getSubCreditsMsg().getCallbackTag(), request.getSubCreditsMsg().getCallbackTag(),
                            "",HttpRequestLog.subBody(body));
                }

            }
        });
    }

    @Override
    public void notifyDeveloper(NotifyDeveloperMsg notifyDeveloperMsg) {
        try {
            // The message is copied into a queue row, and missing times or notify type get
            // defaults so the type check below always has a code.
            NotifyQueueDO queue = BeanUtils.copy(notifyDeveloperMsg, NotifyQueueDO.class);
            if (queue.getTimes() == null) {
                queue.setTimes(0);
            }
            if (queue.getNotifyType() == null) {
                queue.setNotifyType(NotifyTypeEnum.NOTIFY_RESULT.getCode());
            }
            // A code that NotifyTypeEnum does not know is logged and dropped before any row is
            // written.
            if (NotifyTypeEnum.getByCode(queue.getNotifyType()) == null) {
                LOG.warn("通知类型不存在;queue:" + JSON.toJSONString(queue));
                return;
            }
            String errorMsg = queue.getError4developer();
            // The developer-facing error is capped at 500 characters before storage, so a
            // 620-character message keeps its first 500.
            if (StringUtils.isNotBlank(errorMsg) && errorMsg.length() > 500) {
                queue.setError4developer(errorMsg.substring(0, 500));
            }
            // The row is inserted before notify runs, so the notice is stored even if notify
            // throws. Any exception is logged and swallowed.
            notifyQueueDAO.insert(queue);
            notifyService.notify(queue, "remote call");
        } catch (Exception e) {
            LOG.error("notify error", e);
        }
    }

    /**
     * The add-credits request is stored first (the same fields as CreditsMessageDto, the form the
     * retry run reads back), then sent: AddCreditsToDeveloper schedules the retries and sends the
     * callback once no retry follows. The apps it never retries keep no row: their add is sent once.
     */
    @Override
    public void addCredits(AddCreditsMsgDto addCreditsMsg) {
        if (addCreditsMsg == null) {
            return;
        }
        HttpMessageDO message = new HttpMessageDO();
        // A missing or non-numeric appId becomes 0 instead of throwing.
        message.setAppId(NumberUtils.parseLong(addCreditsMsg.getAppId(), 0L));
        message.setBizType(AddCreditsRetryJob.BIZ_TYPE);
        message.setBizParams(JsonTool.objectToJson(addCreditsMsg));
        message.setNumber(0);
        // The attempt count is set to 0 before the offset is computed from the message, so a
        // stored row carries the schedule for that starting state.
        message.setOffset(httpRetryRulesService.getNextSecond(message));
        if (!wuFangZhaiApi.isWuFangZhai(message.getAppId()) && !addCreditsNoRetryConfig.ifNoRetryApp(message.getAppId())) {
            httpMessageDAO.insert(message);
        }
        // Submission happens whether or not a row was inserted.
        addCreditsToDeveloper.submit(message);
    }

    @Override
    public void delayMsgNotify(NotifyQueueDO queue) {
        // The delayed message carries a notice not yet queued: it takes the notify-queue path.
        notifyService.notifyFromMq(BeanUtils.copy(queue, NotifyQueueDto.class));
    }

    /**
     * A virtual goods order on the developer's virtual URL: POST of authParams when the message
     * (or the merchant's rewrite) has them, else GET of the URL as given. Every outcome goes to the
     * message's callbackTopic and callbackTag as a SupplierResponseDto.
     */
    @Override
    public void virtualExchange(final VirtualMsgDto virtualMsg) {
        if (virtualMsg == null) {
            return;
        }
        // The message is copied into a SupplierRequest that customService may rewrite, and the
        // rest of the method works only on that rewritten request.
        final SupplierRequest request = customService.getVirturalRequest(BeanUtils.copy(virtualMsg, SupplierRequest.class));
        // A non-numeric app id becomes 0, and the app checks below then see 0.
        Long appId = NumberUtils.parseLong(request.getAppId(), 0L);
        // One app id gets its own builder. For the rest, a null result means no merchant-specific
        // request, and the generic build below applies.
        HttpRequestBase http = customService.isRenrenTv(appId) ? customService.setRenrenVirtualHttpHeader(request) : customService.getVirtualHttpRequest(request);
        if (http == null) {
            Map<String, String> authParams = request.getAuthParams();
            if (MapUtils.isNotEmpty(authParams)) {
                // appSecret is removed from the request's authParams before the request is
                // assembled from that same map.
                authParams.remove("appSecret");
                http = AssembleTool.assembleRequest(request.getHttpUrl(), authParams);
            } else {
                http = new HttpGet(request.getHttpUrl());
            }
        }
        //保存对账请求日志（appSecret 已从 authParams 取出）
        reconciliationBizService.saveVirtualAddCreditsMsg(request);
        // App adjustments run in order after the base request is built. HaiDiLao and FunHeadlines
        // may replace the request object, so they must come before the log line and the submit
        // that use it.
        if (customService.isBeingmate(appId)) {
            customService.setBeingmateHttpHeader(http);
        }
        if (customService.isHaiDiLao(appId)) {
            http = customService.setHaidilaoVirtualHttpHeader(request, http);
        }
        if (customService.isFunHeadlines(appId)) {
            http = customService.resetFunHeadlinesVirtualHttpType(request, http);
        }
        //日志中不输出河北移动的账号密码
        Map<String, String> logParams = request.getAuthParams() == null ? null : new HashMap<>(request.getAuthParams());
        if (logParams != null) {
            logParams.remove("ASKPWD");
        }
        HttpRequestLog.logUrl("[action virtualExchange] [tag request] [orderId " + request.getOrderId() + "] [url " + http.getURI() + "]" +
                "[authParams " + logParams + "][consumerId " + request.getConsumerId() + "]");
        httpAsyncClientPool.submit(request.getAppId(), http, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                // The result DTO is built before the try, so a failure while reading or
                // transforming the body still publishes a completed callback, only without a body.
                SupplierResponseDto resp = getVirtualResponse(request, "completed");
                try {
                    String result;
                    Header header = response.getEntity().getContentEncoding();
                    if (header != null && header.toString().contains("gzip")) {
                        result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                    }
                    // The supplier appKey is passed only when authParams exist; otherwise it is
                    // null.
                    String supplierAppKey = request.getAuthParams() == null ? null : request.getAuthParams().get("appKey");
                    String body = customService.getVirturalResponse(request, String.valueOf(response.getStatusLine().getStatusCode()),
                            result, String.valueOf(System.currentTimeMillis()), supplierAppKey, response);
                    reconciliationBizService.updateVirtualAddCreditsRsp(request, body);
                    resp.setBody(HttpRequestLog.subBody(body));
                } catch (Exception e) {
                    LOG.error("virtualExchange completed", e);
                } finally {
                    sendVirtualResult(virtualMsg, resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                LOG.error("virtualExchange failed orderId:" + request.getOrderId(), ex);
                SupplierResponseDto resp = getVirtualResponse(request, "failed");
                // The error text is the exception class name and message, for example
                // java.net.SocketTimeoutException:Read timed out.
                resp.setErrorMessage(ex.getClass().getName() + ":" + ex.getMessage());
                sendVirtualResult(virtualMsg, resp);
            }

            @Override
            public void cancelled() {
                LOG.info("virtualExchange cancelled orderId:" + request.getOrderId());
                // A cancelled result carries neither a body nor an error message.
                sendVirtualResult(virtualMsg, getVirtualResponse(request, "cancelled"));
            }
        }, RequestTypeEnum.VIRTUAL);
    }

    /**
     * Builds the part shared by every virtual callback: order and supplier ids, app, consumer and
     * URL. callbackType is completed, failed or cancelled, as passed by the caller.
     */
    private SupplierResponseDto getVirtualResponse(SupplierRequest request, String callbackType) {
        SupplierResponseDto resp = new SupplierResponseDto();
        resp.setCallbackType(callbackType);
        resp.setOrderId(request.getOrderId());
        resp.setSupplierOrderId(request.getSupplierOrderId());
        resp.setSupplierName(request.getSupplierName());
        resp.setAppId(request.getAppId());
        resp.setConsumerId(request.getConsumerId());
        resp.setUrl(request.getHttpUrl());
        return resp;
    }

    private void sendVirtualResult(VirtualMsgDto virtualMsg, SupplierResponseDto resp) {
        String body = JsonTool.objectToJson(resp);
        try {
            // The message key is null. A send failure is logged and not retried, and the response
            // line is logged either way.
            rocketMQMsgProducer.sendMsg(virtualMsg.getCallbackTopic(), virtualMsg.getCallbackTag(), null, body, false, null);
        } catch (Exception e) {
            LOG.error("virtualExchange callback: orderId:" + virtualMsg.getOrderId(), e);
        } finally {
            HttpRequestLog.logUrl("[action virtualExchange] [tag response] [orderId " + virtualMsg.getOrderId() + "]" +
                    " [callback " + resp.getCallbackType() + "] [body " + resp.getBody() + "]");
        }
    }

    private void setHttpHeader(SubCreditsMsgDto request, HttpRequestBase http, SubCreditsMsgWrapper subMsg) {
        // Each app check runs on its own, so an app that matched more than one would get each
        // header set.
        if (customService.isMobike(request.getAppId())) {
            // For this app the params map must be present, and the time and accesstoken headers
            // are set only when time is non-empty.
            String time = request.getParams().get("time");
            if (StringUtils.isNotEmpty(time)) {
                http.setHeader(new BasicHeader("time", time));
                http.setHeader(new BasicHeader("accesstoken", request.getParams().get("accesstoken")));
            }
        }

        if (customService.isCainiao(request.getAppId())) {
            // These are fixed form-encoded headers that accept gzip; the completed callback
            // decompresses a gzip response.
            http.setHeader("Accept", "text/xml,text/javascript");
            http.setHeader("User-Agent", "top-sdk-java");
            http.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            http.setHeader("Accept-Encoding", "gzip");
        }

        if (customService.isHaiDiLao(request.getAppId())) {
            // The wrapper's URL, method and authParams are packed into a CreditsMessage so the
            // header helper shared by the sub and add paths can be reused.
            CreditsMessage cmg = new CreditsMessage();
            cmg.setHttpType(http.getMethod());
            cmg.setHttpUrl(subMsg.getHttpUrl());
            cmg.setAuthParams(subMsg.getSubCreditsMsg().getAuthParams());
            customService.setHaidilaoSubAndAddHttpHeader(cmg, http);
        }
    }

    private void finallyBlock(SubCreditsMsgWrapper req, SubCreditsResultMsgDto resp,
                              String msgTopic, String msgTag, String msgKey, String code, String callbackBody) {
        String body = null;
        try {
            // Identifiers from the request are copied into the result before it is serialized, so
            // every outcome carries them.
            resp.setRelationId(req.getSubCreditsMsg().getRelationId());
            resp.setRelationType(req.getSubCreditsMsg().getRelationType());
            resp.setParams(req.getSubCreditsMsg().getParams());
            resp.setAppId(req.getSubCreditsMsg().getAppId());
            resp.setConsumerId(req.getSubCreditsMsg().getConsumerId());
            resp.setHttpUrl(req.getHttpUrl());
            body = JsonTool.objectToJson(resp);
            rocketMQMsgProducer.sendMsg(msgTopic, msgTag, msgKey,
                    body, false, null);
            // The credits log is saved only after the publish succeeds, because a throwing sendMsg
            // jumps to the catch and skips it.
            this.saveCreditsLog(req, resp);
        } catch (Exception e) {
            LOG.error("credits callback: bizId:" + req.getSubCreditsMsg().getRelationId() + " bizType:" + req.getSubCreditsMsg().getRelationType(), e);
        } finally {
            // The response line is logged even when building or publishing the callback fails.
            HttpRequestLog.logUrl("[action subCredits] [tag response]" +
                    " [code " + code + "]" +
                    " [bizId " + req.getSubCreditsMsg().getRelationId() + "]" +
                    " [type " + req.getSubCreditsMsg().getRelationType() + "]" +
                    " [callback " + resp.getResultType() + "]" +
                    " [body " + callbackBody + "]");
        }
    }

    /**
     * Sets result code 1 for status ok, 2 when the body is not JSON or parses to null, and 3 for
     * any other status. For example, {"data":{"status":"OK","credits":50,"bizId":"B7"}} flattens
     * to status OK, which gives code 1, credits 50 and bizId B7.
     */
    private void parseResponseBody(SubCreditsResultMsgDto subCreditsResultMsg,
                                   String body,
                                   Long appId, String relationId, SubCreditsType type) {
        JSONObject jsonObject = null;
        try {
            jsonObject = JSONObject.parseObject(body);
        } catch (Exception e) {
            // Only this branch trims the body to 100 characters before logging and storing it.
            if (body != null && body.length() > 100) {
                body = body.substring(0, 100);
            }
            // App 46112 logs parse failures at info level instead of warn.
            if ("46112".equals(appId + "")) {
                LOG.info("parse subCredits json fail, appId={}, bizId={}, type={}, body={}",
                        appId, relationId, type, body);
            } else {
                LOG.warn("parse subCredits json fail, appId={}, bizId={}, type={}, body={}",
                        appId, relationId, type, body);
            }
            subCreditsResultMsg.setCode(2);
            subCreditsResultMsg.setResponse(body);
            return;
        }
        if (jsonObject == null) {
            subCreditsResultMsg.setResponse(body);
            subCreditsResultMsg.setCode(2);
            return;
        }
        jsonObject = getOneDegreeJson(jsonObject);
        if ("ok".equalsIgnoreCase(jsonObject.getString("status"))) {
            subCreditsResultMsg.setCode(1);
            Long credits = jsonObject.getLong("credits");
            // A negative or missing credits value leaves the result's credits unset, and the code
            // stays 1.
            if (credits != null && credits >= 0) {
                subCreditsResultMsg.setCredits(credits);
            }
            subCreditsResultMsg.setBizId(jsonObject.getString("bizId"));
        } else {
            subCreditsResultMsg.setCode(3);
            subCreditsResultMsg.setErrorMessage(jsonObject.getString("errorMessage"));
            // On a non-ok status the whole body is kept as the response.
            subCreditsResultMsg.setResponse(body);
        }
    }

    /**
     * Lifts the fields of every nested object one level up and keeps other values as they are, so
     * deeper levels stay nested. When a nested key repeats another key, the value put last wins,
     * and that follows the map's iteration order.
     */
    private JSONObject getOneDegreeJson(JSONObject o) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : o.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                JSONObject json2 = (JSONObject) entry.getValue();
                for (Map.Entry<String, Object> entry2 : json2.entrySet()) {
                    json.put(entry2.getKey(), entry2.getValue());
                }
            } else {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    // 保存消费者积分消耗记录
    private void saveCreditsLog(SubCreditsMsgWrapper request, SubCreditsResultMsgDto response) {
        // Runs on httpCallbackExecutorService so the callback thread does not wait on the save.
        // Only COMPLETED results with code 1 are saved, and save errors are logged rather than
        // rethrown.
        httpCallbackExecutorService.execute(() -> {
            try {
                if (!HttpRequestResultType.COMPLETED.equals(response.getResultType()) || 1 != response.getCode()) {
                    return;
                }
                consumerCreditsLogService.save(request, response);
            } catch (Exception e) {
                LOG.error("积分记录保存失败, bizId={}, bizType={}", request.getSubCreditsMsg().getRelationId(),
                        request.getSubCreditsMsg().getRelationType(), e);
            }
        });
    }
}
