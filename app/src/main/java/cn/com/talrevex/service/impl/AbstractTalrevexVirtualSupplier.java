/*
 * Sends each virtual-supplier order as an asynchronous HTTP call and reports the outcome as a
 * SupplierResponseDto, serialized to JSON and published on the notify topic. In submit, the
 * subclass builds the request through getVirtualRequest. The request then goes to the shared
 * HttpAsyncClientPool tagged VIRTUAL. The callback reads the reply, gunzipping it when needed, and
 * lets the subclass turn it into a body through getVirtualResponse. It then checks that body's
 * status. Each branch of submit (build failure, completed, failed, cancelled) ends by publishing
 * one message through finallySendMessage.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.domain.RequestTypeEnum;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.mq.RocketMqTopicManager;
import cn.com.talrevex.service.TalrevexVirtualSupplier;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;
import cn.com.talrevex.thirdparty.dto.SupplierResponseDto;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.wolf.utils.BeanUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for virtual suppliers. Subclasses build the HTTP request and turn the reply into a body;
 * this class sends it asynchronously and publishes the outcome on the notify topic.
 */
public abstract class AbstractTalrevexVirtualSupplier implements TalrevexVirtualSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTalrevexVirtualSupplier.class);
    /**
     * OK and FAIL are the values stored under the STATUS key by setResponse and compared against
     * it by parseBody.
     */
    private static final String OK = "ok";
    private static final String FAIL = "fail";
    private static final String PROCESS = "process";
    private static final String STATUS = "status";
    @Autowired
    protected RocketMqTopicManager rocketMqTopicManager;
    @Autowired
    private RocketMQMsgProducer rocketProducer;
    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;


    public void sendResponse(SupplierResponseDto supplierResponseDto) {
        // The DTO is serialized once for the log and again for the message, so both carry the same
        // JSON text.
        LOGGER.info("发送供应商回调信息,message:{},topic:{}", JSONObject.toJSONString(supplierResponseDto), rocketMqTopicManager.getTalrevexVirtualNotifyTopic());
        rocketProducer.sendMsg(rocketMqTopicManager.getTalrevexVirtualNotifyTopic(), "talrevex-virtual", null, JSONObject.toJSONString(supplierResponseDto), false, null);
    }

    /**
     * Builds a "completed" response carrying the request's ids; body and error message are left
     * for setResponse.
     */
    public static SupplierResponseDto getSupplierResponse(SupplierRequestDto request) {
        SupplierResponseDto response = new SupplierResponseDto();
        response.setCallbackType("completed");
        // The supplier name here is the fixed "talrevex-virtual", while submit's completed path
        // copies the request's own supplier name.
        response.setSupplierName("talrevex-virtual");
        response.setOrderId(request.getOrderId());
        response.setAppId(request.getAppId());
        response.setConsumerId(request.getConsumerId());
        response.setSupplierOrderId(request.getSupplierOrderId());

        return response;
    }

    /**
     * The body is always {"status":"ok"} or {"status":"fail"}; a blank desc leaves any earlier
     * error message unchanged.
     */
    public static void setResponse(SupplierResponseDto response,boolean success,String desc) {
        Map<String, String> map = new HashMap<>();
        // Success and desc are independent: setResponse(r, true, "timeout") writes {"status":"ok"}
        // and still sets the error message to "timeout".
        map.put(STATUS,success?OK:FAIL);
        if(StringUtils.isNotBlank(desc) ){
            response.setErrorMessage(desc);
        }
        response.setBody(JSONObject.toJSONString(map));
    }

    @Override
    public void submit(final SupplierRequestDto request) {
        // Starts as null so the variable is definitely assigned after the try; because the catch
        // returns, only a successfully built request reaches the pool.
        HttpRequestBase requestBase = null;
        try {
            // If building the request throws, a "failed" message is published at once and no HTTP
            // call is made.
            requestBase = getVirtualRequest(request);
        } catch (Exception ex) {
            // Copies matching properties from the request so the failed message keeps its order
            // and consumer ids.
            SupplierResponseDto resp = BeanUtils.copy(request, SupplierResponseDto.class);
            resp.setCallbackType("failed");
            resp.setError4Consumer(getDefaultError4ConsumerMessage());
            // The message is the exception class name, a colon, then its message, e.g.
            // "java.lang.IllegalStateException:null" when the exception has no message.
            resp.setErrorMessage(ex.getClass().getName() + ":" + ex.getMessage());
            finallySendMessage(request, resp);
            return;
        }
        // submit returns once the request is handed to the pool; the result is published later
        // from one of the three callback methods.
        httpAsyncClientPool.submit(request.getAppId(), requestBase, new FutureCallback<HttpResponse>() {

            @Override
            public void completed(HttpResponse response) {
                SupplierResponseDto resp = new SupplierResponseDto();
                try {
                    // Ids are set before parsing, so the failed message published after a parse
                    // failure still identifies the order.
                    resp.setOrderId(request.getOrderId());
                    resp.setSupplierOrderId(request.getSupplierOrderId());
                    resp.setSupplierName(request.getSupplierName());
                    resp.setUrl(request.getHttpUrl());
                    resp.setCallbackType("completed");
                    resp.setAppId(request.getAppId());
                    resp.setConsumerId(request.getConsumerId());

                    // Steps run in order: raw text, then the subclass's body, then the status
                    // check. A "fail" status only sets the consumer error and leaves the callback
                    // type "completed".
                    String result = parseResponseResult(response);
                    String body = getVirtualResponse(request, result);
                    parseBody(body, resp);
                    // The full body is what parseBody inspects; only the stored copy goes through
                    // HttpRequestLog.subBody.
                    resp.setBody(HttpRequestLog.subBody(body));
                } catch (Exception e) {
                    LOGGER.error(this.getClass().getName() + ".completed exception", e);
                    // Any exception from reading, converting or storing the body turns the message
                    // into "failed" but keeps the ids already set above.
                    resp.setCallbackType("failed");
                    resp.setError4Consumer(getDefaultError4ConsumerMessage());
                    resp.setErrorMessage(e.getClass().getName() + ":" + e.getMessage());
                } finally {
                    // Runs whether or not the try finished, so a partly filled resp is still
                    // published.
                    finallySendMessage(request, resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                LOGGER.error(this.getClass().getName() + ".failed,orderId:" + request.getOrderId(), ex);
                SupplierResponseDto resp = new SupplierResponseDto();
                try {
                    resp.setOrderId(request.getOrderId());
                    resp.setSupplierOrderId(request.getSupplierOrderId());
                    resp.setCallbackType("failed");
                    resp.setAppId(request.getAppId());
                    resp.setConsumerId(request.getConsumerId());
                    resp.setError4Consumer(getDefaultError4ConsumerMessage());
                    resp.setErrorMessage(ex.getClass().getName() + ":" + ex.getMessage());
                } catch (Exception e) {
                    LOGGER.error(this.getClass().getName() + ".failed", e);
                } finally {
                    finallySendMessage(request, resp);
                }
            }

            @Override
            public void cancelled() {
                LOGGER.warn(this.getClass().getName() + ".cancelled,orderId:{}", request.getOrderId());
                SupplierResponseDto resp = new SupplierResponseDto();
                try {
                    resp.setOrderId(request.getOrderId());
                    resp.setSupplierOrderId(request.getSupplierOrderId());
                    // A cancelled call carries no error fields, only the ids and the "cancelled"
                    // type.
                    resp.setCallbackType("cancelled");
                    resp.setAppId(request.getAppId());
                    resp.setConsumerId(request.getConsumerId());
                } catch (Exception e) {
                    LOGGER.error(this.getClass().getName() + ".cancelled", e);
                } finally {
                    finallySendMessage(request, resp);
                }
            }
        },RequestTypeEnum.VIRTUAL);
    }

    /**
     * Single publishing point for every outcome of submit.
     */
    private void finallySendMessage(SupplierRequestDto supplierRequest, SupplierResponseDto supplierResponse) {
        sendResponse(supplierResponse);
    }

    /**
     * The body is gunzipped when the entity's Content-Encoding header mentions gzip; without that
     * header it is read as is.
     */
    private String parseResponseResult(HttpResponse response) throws IOException {
        Header header = response.getEntity().getContentEncoding();

        String result;
        // Checks the header's whole string form, so any encoding value containing "gzip", such as
        // "x-gzip", is also decompressed.
        if (header != null && header.toString().contains("gzip")) {
            result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
        } else {
            result = EntityUtils.toString(response.getEntity());
        }
        return result;
    }

    /**
     * Only a status of "fail", in any case, sets the consumer error. Any other or missing status
     * leaves resp unchanged, and unparseable JSON is logged and ignored.
     */
    private void parseBody(String body, SupplierResponseDto resp) {
        // A blank body leaves resp without a consumer error, the same as an "ok" status.
        if (StringUtils.isBlank(body)) {
            return;
        }
        try {
            JSONObject jsonObject = JSONObject.parseObject(body);
            String statusStr = jsonObject.getString(STATUS);
            // Example: {"status":"FAIL"} sets the default consumer error; {"status":"process"} or
            // a body without status does not, since a null status compares false.
            if (FAIL.equalsIgnoreCase(statusStr)) {
                resp.setError4Consumer(getDefaultError4ConsumerMessage());
            }
        } catch (Exception e) {
            // Only the body is logged, and resp keeps whatever fields were set before the call.
            LOGGER.error("json exception:{}", body);
        }
    }
}
