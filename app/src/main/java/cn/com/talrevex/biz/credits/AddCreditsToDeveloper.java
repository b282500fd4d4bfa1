/*
 * Sends an add-credits request for one stored HTTP message to the merchant's server and reports
 * the outcome. submit parses the message's bizParams into a request DTO and builds the HTTP
 * request, falling back to a generic GET or POST when the merchant builder returns null. It then
 * records the request for reconciliation, sets per-merchant headers and hands it to the async
 * client pool. The completed, failed and cancelled callbacks, and the blocked-app path, all end in
 * finallyBlock. finallyBlock first asks nextRetry whether to reschedule the stored message, and
 * only when nothing is rescheduled does it publish the callback and queue the credits log write.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.AddCreditsNoRetryConfig;
import cn.com.talrevex.constant.NotRequestConfig;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.RequestTypeEnum;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.service.MessageService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.enums.CallbackChannelTypeEnum;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.CatLogTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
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
import org.apache.http.util.EntityUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 远程调用第三方扣减加积分总入口
 */
@Service
public class AddCreditsToDeveloper {

    private final static Logger LOG = LoggerFactory.getLogger(AddCreditsToDeveloper.class);

    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;
    @Autowired
    private MessageService messageService;
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
    @Autowired
    private HttpMessageDAO httpMessageDAO;
    /**
     * Plain RocketMQ producer for callbacks on the RocketMQ channel; rocketMQMsgProducer below
     * takes over when its send throws.
     */
    @Autowired
    private DefaultMQProducer rocketMqProducer;
    @Autowired
    private RocketMQMsgProducer rocketMQMsgProducer;

    @Autowired
    private CustomService customService;
    @Autowired
    private ConsumerCreditsLogService consumerCreditsLogService;
    /**
     * Runs credits-log saves away from the thread that handles the HTTP callback.
     */
    @Resource(name = "httpCallbackExecutorService")
    private ExecutorService httpCallbackExecutorService;
    @Autowired
    private ErweihuoApi erweihuoApi;
    @Autowired
    private CustomQueryCreditsToDeveloper customQueryCreditsToDeveloper;
    @Autowired
    private WuFangZhaiApi wuFangZhaiApi;
    /**
     * Apps whose stored messages are never rescheduled or deleted by nextRetry.
     */
    @Autowired
    private AddCreditsNoRetryConfig addCreditsNoRetryConfig;
    @Autowired
    private ReconciliationBizService reconciliationBizService;
    /**
     * Apps for which a null built request ends in a failed callback instead of the generic
     * fallback request.
     */
    @Autowired
    private NotRequestConfig notRequestConfig;

    /**
     * Returns with no callback and no change to the stored message when bizParams don't parse or
     * the request builder throws BizException; every later path reaches finallyBlock, directly or
     * from the HTTP callback.
     */
    public void submit(final HttpMessageDO message) {
        CatLogTool.printCat("add-credits-submit-count");
        //获取请求
        CreditsMessageDto creditsMessage = JsonTool.jsonToObject(message.getBizParams(), CreditsMessageDto.class);
        CreditsMessageDto creditsMessageDto;
        try {
            if(creditsMessage == null){
                return;
            }
            // A BizException from building the request stops the flow here, with no HTTP call and
            // no callback.
            creditsMessageDto = customService.getRequestAddCredits(creditsMessage);
        } catch (BizException e) {
            LOG.info("加积分流程中断 aid={}, cid={}, rid={}, rType={}", creditsMessage.getAppId(), creditsMessage.getConsumerId(), creditsMessage.getRelationId(), creditsMessage.getRelationType());
            return;
        }

        // The merchant builder gets the parsed message, not the DTO built above; a null result
        // selects the blocked-app check or the fallback request below.
        HttpRequestBase http = customService.getAddCreditsHttpRequest(creditsMessage);
        if(http == null) {
            //配置中的appId在请求拼装失败时强制拦截，不再发起请求
            Long appId = message.getAppId();
            if (notRequestConfig.verifyAppId(appId)) {
                LOG.warn("【蓝湾科技】加积分请求发起前异常，appId:{},params:{}", appId , JSON.toJSONString(creditsMessage));
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                resp.setCallbackType("failed");
                resp.setMessage("蓝湾科技拼装加积分请求参数异常");
                // The message still goes through nextRetry like any failure, so it may be
                // rescheduled before any callback is sent.
                finallyBlock(message,creditsMessageDto,resp);
                return;
            }
            // httpType "post" builds a request from the auth params; any other value, null
            // included, gives a GET on the built URL.
            if("post".equals(creditsMessageDto.getHttpType())){
                Map<String, String> authParams = creditsMessageDto.getAuthParams();
                if(MapUtils.isNotEmpty(authParams)){
                    // Drops the secret from the map handed to assembleRequest; a null or empty map
                    // skips this.
                    authParams.remove("appSecret");
                }
                http = AssembleTool.assembleRequest(creditsMessageDto.getHttpUrl(), authParams);
            }else {
                http = new HttpGet(creditsMessageDto.getHttpUrl());
            }
        }
        //保存对账请求日志
        reconciliationBizService.saveAddCreditsMsg(creditsMessageDto);

        HttpRequestLog.logUrl("[action addCredits] [request bizId " + creditsMessageDto.getRelationId() + "] [type " + creditsMessageDto.getRelationType() + "] [url " + creditsMessageDto.getHttpUrl() + "]" +
                "[authParams " + creditsMessageDto.getAuthParams() + "][consumerId " + creditsMessageDto.getConsumerId() + "]");

        // Headers are set after the fallback, so they apply to either request.
        setHeaders(creditsMessageDto, http);
        this.httpAsyncClientPool.submit(creditsMessageDto.getAppId(), http,new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                CatLogTool.printCat("add-credits-success-count");
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                // If reading or converting the body throws, resp keeps type completed with no
                // message, and finallyBlock still runs.
                try {
                    resp.setCallbackType("completed");
                    String result="";
                    Header header = response.getEntity().getContentEncoding();
                    // Header.toString holds name and value, e.g. "Content-Encoding: gzip", so gzip
                    // bodies are detected here and decompressed by hand.
                    if (header != null && header.toString().contains("gzip")) {
                        result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                    }
                    // A non-numeric appId becomes 0 here; the converted body, not the raw one, is
                    // what reconciliation, the callback and isSuccess see.
                    String body = customService.getResponseCredits(NumberUtils.parseLong(creditsMessageDto.getAppId(), 0L), result, true, creditsMessageDto.getAuthParams());
                    reconciliationBizService.updateCreditsRsp(creditsMessageDto, body, true);
                    resp.setMessage(HttpRequestLog.subBody(body));
                } catch (Exception e) {
                    LOG.error("toDeveloper completed",e);
                } finally {
                    finallyBlock(message,creditsMessageDto,resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                CatLogTool.printCat("add-credits-fail-count");
                LOG.error("addCreditsToDeveloper failed bizId:"+ creditsMessageDto.getRelationId() + " bizType:" + creditsMessageDto.getRelationType(), ex);
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                try {
                    resp.setCallbackType("failed");
                    // E.g. a read timeout gives "java.net.SocketTimeoutException:Read timed out".
                    resp.setMessage(ex.getClass().getName() + ":" + ex.getMessage());
                } catch (Exception e) {
                    LOG.error("toDeveloper failed",e);
                } finally {
                    finallyBlock(message,creditsMessageDto,resp);
                }

            }

            @Override
            public void cancelled() {
                LOG.error("addCreditsToDeveloper cancelled bizId:"+ creditsMessageDto.getRelationId() + " bizType:" + creditsMessageDto.getRelationType());
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                // Cancellation is reported as failed, so isSuccess is false and the message can be
                // rescheduled.
                resp.setCallbackType("failed");
                resp.setMessage("http cancelled");
                finallyBlock(message,creditsMessageDto,resp);
            }
        }, RequestTypeEnum.ADD_CREDITS);
    }

    /**
     * Long.valueOf throws NumberFormatException for a non-numeric appId, unlike the parseLong
     * default used elsewhere. Checks run in order, so at most one merchant branch sets headers.
     */
    private void setHeaders(CreditsMessageDto message, HttpRequestBase http) {
        Long appId = Long.valueOf(message.getAppId());
        if (customService.isHaiDiLao(appId)) {
            CreditsMessage dto = BeanUtils.copy(message, CreditsMessage.class);
            customService.setHaidilaoSubAndAddHttpHeader(dto, http);
        }
        else if(customService.isRenrenTv(appId)){
            customService.setRenrenTvSubOrAddHttpHeader(message.getAuthParams(), http);
        }
        else if(customService.isSns(appId)){
            customService.setSnsAddHttpHeader(message.getAuthParams(), http);
        }
        else if(customService.isJJY(appId)){
            customService.setJiuJiuHttpHeader(message.getAuthParams(),http);
        }
        else if (customService.isJiuYangAppid(appId)) {
            customService.setJiuYangHttpHeader(message.getAuthParams(), http, appId);
        }
    }

    /**
     * When nextRetry schedules another try, this returns before any callback or log, so the caller
     * hears only the final outcome. Errors in the callback steps are logged and swallowed.
     */
    public void finallyBlock(HttpMessageDO message, CreditsMessageDto req, CreditsCallbackMessage resp) {
        HttpRequestLog.logUrl("[action addCredits] [response bizId " + req.getRelationId() + "] [type " + req.getRelationType() + "] [callback " + resp.getCallbackType() + "] [body " + resp.getMessage() + "]");
        //处理next操作
        if (nextRetry(message, resp)) {
            return;
        }
        //商户回调业务错误处理
        try {
            //特殊商户回调处理
            if (erweihuoApi.isErweihuo(NumberUtils.parseLong(req.getAppId(), 0L))) {
                // The special merchant handling runs before the callback is published.
                customQueryCreditsToDeveloper.dealCredits(message, req, resp);
            }
            //发送回调消息队列
            sendBlockMq(message,req, resp);
            // 插入加积分日志表
            saveCreditsLog(req, resp);
        } catch (Exception e) {
            LOG.error("credits callback: bizId:" + req.getRelationId() + " bizType:" + req.getRelationType(), e);
        }
    }


    /**
     * Copies the request's identity fields onto resp so the consumer can match the callback. It
     * then picks the channel: RocketMQ when params hold callbackMessageType equal to the RocketMQ
     * type, otherwise messageService, which null params also choose.
     */
    public void sendBlockMq(HttpMessageDO message, CreditsMessageDto req, CreditsCallbackMessage resp) {
        resp.setRelationId(req.getRelationId());
        resp.setRelationType(req.getRelationType());
        resp.setParams(req.getParams());
        resp.setAppId(req.getAppId());
        resp.setConsumerId(req.getConsumerId());
        resp.setHttpUrl(req.getHttpUrl());

        String body = JsonTool.objectToJson(resp);

        String callbackTopic = req.getCallbackTopic();
        String callbackTag = req.getCallbackTag();
        String callbackKey = req.getCallbackKey();
        if(req.getParams() != null && CallbackChannelTypeEnum.ROCKETMQ.getType().equals(req.getParams().get("callbackMessageType"))){
            sendRocketMQMessage(callbackTopic, callbackTag, callbackKey, body);
        } else {
            messageService.sendMsg(callbackTopic, callbackTag, callbackKey, body);
        }
    }

    /**
     * Returns true only when the stored message was rescheduled. Apps passing the WuFangZhai check
     * or on the no-retry list return false and keep the stored row. Success or an exhausted count
     * deletes the row. Any exception also returns false, so the callback still goes out.
     */
    public boolean nextRetry(HttpMessageDO message, CreditsCallbackMessage resp) {
        try {
            if (wuFangZhaiApi.isWuFangZhai(message.getAppId())) {
                return false;
            }
            if (addCreditsNoRetryConfig.ifNoRetryApp(message.getAppId())) {
                return false;
            }
            //停止重试条件
            if (isSuccess(resp)) {
                httpMessageDAO.delete(message.getId());
                return false;
            }

            // E.g. with a retry limit of 3, number 3 deletes the row and stops, while number 2 is
            // rescheduled.
            if (message.getNumber() >= httpRetryRulesService.getRetryNumber(message)) {
                httpMessageDAO.delete(message.getId());
                return false;
            }

            httpRetryRulesService.updateNextTime(message);
            return true;
        } catch (Exception e) {
            // Logs the cause alone first, then the whole exception.
            if(e.getCause()!=null) {
                LOG.error("nextRetry error:{}", JSONObject.toJSONString(message), e.getCause());
            }
            LOG.error("nextRetry error:{}", JSONObject.toJSONString(message), e);
            return false;
        }
    }

    /**
     * Success means a completed call whose body, in lowercase, holds the word "ok" or "success"
     * (not those letters inside another word, such as "token"). Any exception, such as a null
     * message, counts as success, which ends retries.
     */
    public boolean isSuccess(CreditsCallbackMessage resp) {
        try {
            if (!"completed".equals(resp.getCallbackType())) {
                return false;
            }

            String body = resp.getMessage().toLowerCase();

            // (?s) lets . span newlines so multi-line bodies are searched whole; e.g.
            // {"status":"OK"} lowercases to hold ok between quotes, which are word boundaries, and
            // matches.
            if (body.matches("(?s).*\\b(ok|success)\\b.*")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOG.error("isSuccess", e);
            return true;
        }
    }

    private void sendRocketMQMessage(String topic, String tag, String key, String message) {
        // The body is sent as UTF-8 bytes.
        Message msg = new Message(topic, tag, key, message.getBytes(Charset.forName("utf-8")));
        try {
            rocketMqProducer.send(msg);
        } catch (Exception e) {
            // Nothing else sends this callback again, so a failed send goes to the retrying sender.
            LOG.error("addCredits sendRocketMQMessage", e);
            rocketMQMsgProducer.sendMsg(topic, tag, key, message, false, null);
        }
    }

    /**
     * 保存回调加积分日志
     */
    private void saveCreditsLog(CreditsMessageDto request, CreditsCallbackMessage response) {
        // Runs on the callback executor, so finallyBlock doesn't wait on the save and save errors
        // never reach it.
        httpCallbackExecutorService.execute(() -> {
            if (response == null || StringUtils.isBlank(response.getMessage())) {
                return;
            }
            try {
                String callbackType = response.getCallbackType();
                if ("completed".equals(callbackType)) {
                    JSONObject json = JSON.parseObject(response.getMessage());
                    // Stricter than isSuccess: the body must be a JSON object whose status is
                    // success or ok, ignoring case. E.g. {"status":"OK"} is saved, while
                    // {"msg":"ok"} passes isSuccess but isn't saved. If parsing throws, the catch
                    // logs it.
                    if (json != null && ("success".equalsIgnoreCase(json.getString("status")) || "ok".equalsIgnoreCase(json.getString("status")))) {
                        consumerCreditsLogService.save(request, response);
                    }
                }
            } catch (Exception e) {
                String errMsg = getErrMsg(e);
                LOG.info("积分记录保存失败, bizId={}, bizType={}, errMsg={}", request.getRelationId(), request.getRelationType(), errMsg);
            }
        });
    }


    /**
     * Returns the exception message cut to its first 200 characters, or an empty string when it is
     * blank or null; e.g. a 350-character message keeps 200.
     */
    private String getErrMsg(Exception e) {
        String causeMsg = "";
        if (StringUtils.isNotBlank(e.getMessage())) {
            if (e.getMessage().length() > 200) {
                causeMsg = e.getMessage().substring(0, 200);
            } else {
                causeMsg = e.getMessage();
            }
        }
        return causeMsg;
    }
}
