/*
 * Sends a credits-adding request to a developer's HTTP endpoint asynchronously and reports the
 * outcome on a callback topic. submit decodes the stored HttpMessageDO's bizParams, lets
 * customService rewrite the request, builds a POST or GET and hands it to httpAsyncClientPool.
 * Each of the completed, failed and cancelled callbacks builds a CreditsCallbackMessage and ends
 * in finallyBlock. That method first calls nextRetry, which either schedules another attempt and
 * stops there, or deletes the stored message. Only on that final pass is the result published
 * through RocketMQ or MessageService and a credits log saved in the background.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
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

@Service
public class AddCreditsToDeveloper {

    private static final Logger LOG = LoggerFactory.getLogger(AddCreditsToDeveloper.class);

    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;
    @Autowired
    private MessageService messageService;
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
    @Autowired
    private HttpMessageDAO httpMessageDAO;
    /**
     * Used for the direct RocketMQ send; rocketMQMsgProducer below takes over if that send throws.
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
     * Runs the credits-log save so finallyBlock, called from the HTTP callbacks, does not wait for
     * it.
     */
    @Resource(name = "httpCallbackExecutorService")
    private ExecutorService httpCallbackExecutorService;

    /**
     * One attempt of a stored request; the same message object reaches every callback so nextRetry
     * can delete or reschedule it.
     */
    public void submit(final HttpMessageDO message) {
        CreditsMessageDto creditsMessage = JsonTool.jsonToObject(message.getBizParams(), CreditsMessageDto.class);
        // The code below uses the returned DTO, not the decoded one, for URL, method, headers and
        // callback fields.
        final CreditsMessageDto creditsMessageDto = customService.getRequestAddCredits(creditsMessage);
        HttpRequestBase http;
        if ("post".equals(creditsMessageDto.getHttpType())) {
            Map<String, String> authParams = creditsMessageDto.getAuthParams();
            // appSecret is removed from authParams itself before the map goes to AssembleTool; a
            // null or empty map skips the removal.
            if (MapUtils.isNotEmpty(authParams)) {
                authParams.remove("appSecret");
            }
            http = AssembleTool.assembleRequest(creditsMessageDto.getHttpUrl(), authParams);
        } else {
            http = new HttpGet(creditsMessageDto.getHttpUrl());
        }
        HttpRequestLog.logUrl("[action addCredits] [tag request] [bizId " + creditsMessageDto.getRelationId() + "] [type " + creditsMessageDto.getRelationType() + "] [url " + creditsMessageDto.getHttpUrl() + "]");

        // setHeaders parses appId with Long.valueOf, so a non-numeric appId throws here and the
        // request is never sent.
        setHeaders(creditsMessageDto, http);
        httpAsyncClientPool.submit(creditsMessageDto.getAppId(), http, new FutureCallback<HttpResponse>() {

            @Override
            public void completed(HttpResponse response) {
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                try {
                    resp.setCallbackType("completed");
                    String result;
                    // header.toString() includes the header name and value, so any
                    // Content-Encoding containing gzip selects decompression.
                    Header header = response.getEntity().getContentEncoding();
                    if (header != null && header.toString().contains("gzip")) {
                        result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
                    } else {
                        result = EntityUtils.toString(response.getEntity());
                    }
                    // appId falls back to 0 here when unparsable, unlike setHeaders. If reading
                    // the body throws, resp keeps type "completed" with no message, and
                    // isSuccess's catch then counts it as success.
                    String body = customService.getResponseCredits(NumberUtils.parseLong(creditsMessageDto.getAppId(), 0L), result);
                    resp.setMessage(HttpRequestLog.subBody(body));
                } catch (Exception e) {
                    LOG.error("toDeveloper completed", e);
                } finally {
                    finallyBlock(message, creditsMessageDto, resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                LOG.error("toDeveloper failed bizId:" + creditsMessageDto.getRelationId() + " bizType:" + creditsMessageDto.getRelationType(), ex);
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                try {
                    resp.setCallbackType("failed");
                    // A "failed" type makes isSuccess return false, so this attempt is retried
                    // while retries remain; cancellation below follows the same path.
                    resp.setMessage(ex.getClass().getName() + ":" + ex.getMessage());
                } catch (Exception e) {
                    LOG.error("toDeveloper failed", e);
                } finally {
                    finallyBlock(message, creditsMessageDto, resp);
                }
            }

            @Override
            public void cancelled() {
                LOG.error("toDeveloper cancelled bizId:" + creditsMessageDto.getRelationId() + " bizType:" + creditsMessageDto.getRelationType());
                CreditsCallbackMessage resp = new CreditsCallbackMessage();
                resp.setCallbackType("failed");
                resp.setMessage("http cancelled");
                finallyBlock(message, creditsMessageDto, resp);
            }
        });
    }


    /**
     * 设置http请求的头部 目前只对特定应用修改，添加子账户信息
     */
    private void setHeaders(CreditsMessageDto message, HttpRequestBase http) {
        // 特定应用 设置head头部 子账户信息
        Long appId = Long.valueOf(message.getAppId());
        // Only apps that customService selects get the extra header; the DTO is copied because the
        // header helper takes a CreditsMessage.
        if (customService.isHaiDiLao(appId)) {
            CreditsMessage dto = BeanUtils.copy(message, CreditsMessage.class);
            customService.setHaidilaoSubAndAddHttpHeader(dto, http);
        }
    }


    /**
     * Intermediate failures produce only a log line here; the callback topic gets one message per
     * request, carrying the last attempt's result.
     */
    public void finallyBlock(HttpMessageDO message, CreditsMessageDto req, CreditsCallbackMessage resp) {
        HttpRequestLog.logUrl("[action addCredits] [tag response] [bizId " + req.getRelationId() + "] [type " + req.getRelationType() + "] [callback " + resp.getCallbackType() + "] [body " + resp.getMessage() + "]");

        //如果不是最后的callback，这里的处理放过，最后的callback才做数据比对处理
        if (nextRetry(message, resp)) {
            return;
        }

        try {
            // Request identity fields are copied onto the response so the callback consumer can
            // match it without other state.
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
            // With null params, or any callbackMessageType other than the ROCKETMQ type,
            // MessageService is used.
            if (req.getParams() != null && CallbackChannelTypeEnum.ROCKETMQ.getType().equals(req.getParams().get("callbackMessageType"))) {
                sendRocketMQMessage(callbackTopic, callbackTag, callbackKey, body);
            } else {
                messageService.sendMsg(callbackTopic, callbackTag, callbackKey, body);
            }

            // 保存积分记录
            saveCreditsLog(req, resp);
        } catch (Exception e) {
            // nextRetry has already deleted the stored message, so nothing in this class repeats a
            // failed publish.
            LOG.error("credits callback: bizId:" + req.getRelationId() + " bizType:" + req.getRelationType(), e);
        }
    }

    /**
     * Returns true only when another attempt was scheduled. With a retry limit of 3, a failed
     * attempt numbered 3 is deleted and treated as final, while number 2 gets a new next time. An
     * exception returns false, so the result is published even if the row remains.
     */
    public boolean nextRetry(HttpMessageDO message, CreditsCallbackMessage resp) {
        try {
            if (isSuccess(resp)) {
                httpMessageDAO.delete(message.getId());
                return false;
            }
            
            // 已经是最后一个重试，不允许在写入了
            if(message.getNumber() >= httpRetryRulesService.getRetryNumber(message)){
            	httpMessageDAO.delete(message.getId());
            	return false;
            }
            
            httpRetryRulesService.updateNextTime(message);
            return true;
        } catch (Exception e) {
            LOG.error("nextRetry", e);
        }
        return false;
    }

    /**
     * A response counts as success when the call completed and the body holds the word "ok" or
     * "success", ignoring case, e.g. {"status":"OK"}, but not those letters inside another word,
     * such as "token". If the check itself throws, the response is treated as success.
     */
    public boolean isSuccess(CreditsCallbackMessage resp) {
        try {
            if (!"completed".equals(resp.getCallbackType())) {
                return false;
            }
            String body = resp.getMessage().toLowerCase();
            // (?s) lets . match line breaks so a multi-line body is searched in full.
            if (!body.matches("(?s).*\\b(ok|success)\\b.*")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOG.error("isSuccess", e);
        }
        return true;
    }

    private void sendRocketMQMessage(String topic, String tag, String key, String message) {
        // UTF-8 is given explicitly so the bytes do not depend on the platform default charset.
        Message msg = new Message(topic, tag, key, message.getBytes(Charset.forName("utf-8")));
        try {
            this.rocketMqProducer.send(msg);
        } catch (Exception e) {
            // Nothing else sends this callback again, so a failed send goes to the retrying sender.
            LOG.error("addCredits sendRocketMQMessage", e);
            rocketMQMsgProducer.sendMsg(topic, tag, key, message, false, null);
        }

    }

    /**
     * 保存积分记录
     * @param request 积分请求参数
     * @param response 积分响应参数
     */
    private void saveCreditsLog(CreditsMessageDto request, CreditsCallbackMessage response){
        // finallyBlock returns before the log is written; errors inside the task are logged here
        // and never reach the caller.
        httpCallbackExecutorService.execute(()->{
            try {
                if("completed".equals(response.getCallbackType())){
                    JSONObject json = JSON.parseObject(response.getMessage());
                    // Stricter than isSuccess: the body must parse as JSON whose status field
                    // equals success or ok, ignoring case. A body that only contains ok elsewhere
                    // counts as success but is not logged, and a non-JSON body throws into the
                    // catch.
                    if("success".equalsIgnoreCase(json.getString("status")) || "ok".equalsIgnoreCase(json.getString("status")))
                    consumerCreditsLogService.save(request, response);
                }
            }catch (Exception e){
                LOG.error("积分记录保存失败, bizId={}, bizType={}", request.getRelationId(), request.getRelationType(), e);
            }
        });
    }

}
