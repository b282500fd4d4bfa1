/*
 * Every minute, for each configured appId, loads processing-order log records that still need a
 * status check and sends each one as a signed order-info query to the supplier's HTTP API through
 * the shared async client pool. Responses arrive in callbacks. A final success or failed state is
 * published as a completed message, and the record is marked finished and then deleted. Every
 * answered, failed or cancelled request raises the record's query counter. At three queries with
 * the record still unfinished, it is marked failed and a failed message is published. The
 * callbacks depend on the in-memory entity's status, which doneRecord updates before the counter
 * check runs.
 */
package cn.com.talrevex.service.virtualsupplierprocess;

import cn.com.talrevex.constant.nongzonghang.FuLuConfig;
import cn.com.talrevex.constant.nongzonghang.NongZongHangConfig;
import cn.com.talrevex.domain.SupplierResponse;
import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;
import cn.com.talrevex.dto.fulu.FuLuBaseReq;
import cn.com.talrevex.dto.fulu.FuLuBaseResp;
import cn.com.talrevex.dto.fulu.req.OrderInfoGetReq;
import cn.com.talrevex.dto.fulu.resp.OrderInfoGetResp;
import cn.com.talrevex.dto.virtualsupplierprocess.MqInfo;
import cn.com.talrevex.job.AbstractTalrevexSimpleElasticJob;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.service.MessageService;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.tool.fulu.FuLuUtils;

import com.alibaba.fastjson.JSON;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 定时查询处理中的订单状态
 */
@ElasticJob(name = "virtualSupplierProcessingOrderRepeatQueryJob",
        cron = "0 0/1 * * * ?",
        shardingTotalCount = 1,
        overwrite = true
)
public class VirtualSupplierProcessingOrderRepeatQueryJob extends AbstractTalrevexSimpleElasticJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualSupplierProcessingOrderRepeatQueryJob.class);

    @Autowired
    private VirtualSupplierProcessOrderService virtualSupplierProcessOrderService;
    @Autowired
    private NongZongHangConfig nongZongHangConfig;
    @Autowired
    private FuLuConfig fuLuConfig;
    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;
    @Autowired
    private MessageService messageService;
    @Autowired
    private RocketMQMsgProducer rocketMQMsgProducer;


    @Override
    protected void doProcess(ShardingContext shardingContext) {
        // With no configured appIds there is nothing to query, so the job returns before the
        // summary log.
        if (CollectionUtils.isEmpty(nongZongHangConfig.getAppIds())) {
            return;
        }
        long startTime = System.currentTimeMillis();

        // Total records loaded across all appIds, used only for the summary log.
        int size = 0;
        for (Long appId : nongZongHangConfig.getAppIds()) {
            int count = virtualSupplierProcessOrderService.countNeedRepeatQuery(appId);
            if (count <= 0) {
                continue;
            }

            // Caps the counted total at 100 per appId for each run.
            if (count > 100) {
                count = 100;
            }

            int pageSize = 100;
            // Pages run from 1 to pageNum: a count of 37 gives pageNum 1 (offset 0), while the
            // capped count of 100 gives pageNum 2, so offsets 0 and 100 are both read.
            int pageNum = count / pageSize + 1;

            for (int i = 1; i <= pageNum; i++) {
                int offset = (i - 1) * pageSize;
                List<VirtualSupplierProcessingOrderLogEntity> list = virtualSupplierProcessOrderService.selectNeedRepeatQueryList(appId, offset, pageSize);
                size += list.size();
                for (VirtualSupplierProcessingOrderLogEntity entity : list) {
                    HttpPost httpPost = getHttpPost(entity);
                    // Responses come back through this callback rather than as a return value, so
                    // these handlers may run after doProcess has returned.
                    httpAsyncClientPool.submit(String.valueOf(appId), httpPost, new FutureCallback<HttpResponse>() {
                        @Override
                        public void completed(HttpResponse result) {
                            try {
                                // Parse or publish errors are logged and swallowed, so the finally
                                // block still counts the query and cleans up.
                                doCompleted(result, entity);
                            } catch (Exception e) {
                                LOGGER.warn("fulu query error", e);
                            } finally {
                                // Order matters here. doCompleted may have set the in-memory
                                // status to 1, which keeps increaseHasQueryTimes from marking a
                                // just-finished record as failed. deleteDoneRecord then rereads
                                // the stored status and removes finished rows.
                                increaseHasQueryTimes(entity);
                                deleteDoneRecord(entity);
                            }
                        }

                        @Override
                        public void failed(Exception ex) {
                            // A transport failure or a cancellation still counts as one query, so
                            // a record the supplier never answers still moves toward the
                            // three-query limit.
                            increaseHasQueryTimes(entity);
                        }

                        @Override
                        public void cancelled() {
                            increaseHasQueryTimes(entity);
                        }
                    });
                }
            }
        }
        long endTime = System.currentTimeMillis();
        // The time covers counting, loading and submitting; the responses are handled later in the
        // callbacks.
        LOGGER.info("virtualSupplierProcessingOrderRepeatQueryJob scan size:{} time:{} ms", size, (endTime - startTime));
    }

    private void doCompleted(HttpResponse result, VirtualSupplierProcessingOrderLogEntity entity) throws IOException {
        // The whole response body is read as a string and parsed; only a zero code is acted on,
        // and its result field is JSON that gets parsed a second time below.
        FuLuBaseResp fuLuBaseResp = JSON.parseObject(EntityUtils.toString(result.getEntity()), FuLuBaseResp.class);
        //错误码 返回 0 是成功
        if (fuLuBaseResp.getCode() == 0) {
            OrderInfoGetResp orderInfoGetResp = JSON.parseObject(fuLuBaseResp.getResult(), OrderInfoGetResp.class);
            Map<String, String> talrevexDoc = new HashMap<>();
            // Only the final states success and failed end the record. Any other state leaves
            // status 0, so increaseHasQueryTimes can still mark the record failed at its third
            // query.
            if (StringUtils.equals(orderInfoGetResp.getOrderState(), "success")) {
                talrevexDoc.put("status", "success");
                // supplierBizId carries the order id from the supplier's answer, while the request
                // asked by our order number.
                talrevexDoc.put("supplierBizId", orderInfoGetResp.getOrderId());
                //兑吧成功就结
                sendMq(entity, "completed", talrevexDoc, null);
                doneRecord(entity);
            }
            if (StringUtils.equals(orderInfoGetResp.getOrderState(), "failed")) {
                LOGGER.warn("fulu，下单失败，resp=={}", JSON.toJSONString(fuLuBaseResp));
                talrevexDoc.put("status", "fail");
                talrevexDoc.put("errorMessage", "出了点小问题，请重新下单");
                //兑吧失败就结
                sendMq(entity, "completed", talrevexDoc, null);
                doneRecord(entity);
            }
        }
    }

    private HttpPost getHttpPost(VirtualSupplierProcessingOrderLogEntity entity) {
        // Each call builds a new request to the configured URL, naming the order-info-get API
        // method.
        HttpPost httpPost = new HttpPost(fuLuConfig.getUrl());
        FuLuBaseReq fuLuBaseReq = new FuLuBaseReq(fuLuConfig, FuLuConfig.Api.ORDER_INFO_GET.getMethodName());
        OrderInfoGetReq orderInfoGetReq = new OrderInfoGetReq();
        // The supplier is asked about the order by our order number, sent as customerOrderNo
        // inside the JSON biz content.
        orderInfoGetReq.setCustomerOrderNo(entity.getOrderNum());
        fuLuBaseReq.setBizContent(FuLuUtils.toJSON(orderInfoGetReq));
        // Sign is cleared first so FuLuUtils.sign reads the request without any earlier sign
        // value; its result is then set on the request.
        fuLuBaseReq.setSign(null);
        fuLuBaseReq.setSign(FuLuUtils.sign(fuLuConfig.getSysSecret(),fuLuBaseReq));
        // The posted body is the whole signed request serialised as UTF-8 JSON.
        StringEntity stringEntity = new StringEntity(FuLuUtils.toJSON(fuLuBaseReq), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;
    }

    private void sendMq(VirtualSupplierProcessingOrderLogEntity entity, String callbackType, Map<String, String> talrevexDoc, String errorMsg) {
        SupplierResponse response = new SupplierResponse();
        response.setUrl(entity.getHttpUrl());
        response.setSupplierName(entity.getSupplierName());
        response.setSupplierOrderId(String.valueOf(entity.getSupplierOrderId()));
        response.setOrderId(String.valueOf(entity.getOrderId()));
        response.setAppId(String.valueOf(entity.getAppId()));
        response.setConsumerId(String.valueOf(entity.getConsumerId()));
        response.setCallbackType(callbackType);
        // body is set only for a non-empty status map and errorMessage only for non-blank text, so
        // a completed message carries body and a failed message carries errorMessage.
        if (MapUtils.isNotEmpty(talrevexDoc)) {
            response.setBody(JSON.toJSONString(talrevexDoc));
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            response.setErrorMessage(errorMsg);
        }
        String body = JsonTool.objectToJson(response);

        // Topic, tag and key come from the JSON stored with the record. A topic name containing MQ
        // goes to the RocketMQ producer, and any other goes to MessageService.
        MqInfo mqInfo = JSON.parseObject(entity.getMqInfo(), MqInfo.class);
        if (mqInfo.getMqCallbackTopic().contains("MQ")) {
            rocketMQMsgProducer.sendMsg(mqInfo.getMqCallbackTopic(), mqInfo.getMqTag(), mqInfo.getMqMsgKey(), body, false, null);
        } else {
            messageService.sendMsg(mqInfo.getMqCallbackTopic(), mqInfo.getMqTag(), mqInfo.getMqMsgKey(), body);
        }
    }

    /**
     * 已完结的记录变更状态
     */
    private void doneRecord(VirtualSupplierProcessingOrderLogEntity entity) {
        // A fresh entity with only id and status set is handed to updateById, so no other field
        // values are passed.
        VirtualSupplierProcessingOrderLogEntity newEntity = new VirtualSupplierProcessingOrderLogEntity();
        newEntity.setId(entity.getId());
        newEntity.setProcessStatus(1);
        virtualSupplierProcessOrderService.updateById(newEntity);
        // The in-memory copy is marked as well, because increaseHasQueryTimes checks it to decide
        // whether to report failure.
        entity.setProcessStatus(1);
    }

    /**
     * 已完结的记录删除
     */
    private void deleteDoneRecord(VirtualSupplierProcessingOrderLogEntity entity) {
        // Rereads the stored row instead of trusting the in-memory copy, and deletes only when its
        // status is 1; rows at 0 or 2 stay.
        VirtualSupplierProcessingOrderLogEntity storedEntity = virtualSupplierProcessOrderService.getById(entity.getId());
        if (storedEntity.getProcessStatus() == 1) {
            virtualSupplierProcessOrderService.deleteById(storedEntity.getId());
        }
    }

    /**
     * 增加查询次数，达到3次仍在处理中，置为查询失败，并记录状态
     */
    private void increaseHasQueryTimes(VirtualSupplierProcessingOrderLogEntity entity) {
        // The counter builds on the value loaded with the page. For example, a record loaded with
        // 2 queries becomes 3 here and, if still unfinished, is marked failed.
        int hasQueryTimes = entity.getHasQueryTimes() + 1;
        VirtualSupplierProcessingOrderLogEntity newEntity = new VirtualSupplierProcessingOrderLogEntity();
        newEntity.setId(entity.getId());
        newEntity.setHasQueryTimes(hasQueryTimes);
        newEntity.setLatestQueryTime(new Date());
        virtualSupplierProcessOrderService.updateById(newEntity);

        // Status 0 means still processing, so a record already set to 1 by doneRecord gets no
        // failed message.
        if (hasQueryTimes >= 3 && entity.getProcessStatus() == 0) {
            //查询次数失败，置为查询失败，并记录状态，
            VirtualSupplierProcessingOrderLogEntity updateEntity = new VirtualSupplierProcessingOrderLogEntity();
            updateEntity.setId(entity.getId());
            updateEntity.setProcessStatus(2);
            virtualSupplierProcessOrderService.updateById(updateEntity);
            // The failed message carries no status map, only the error text, under callback type
            // failed.
            sendMq(entity, "failed", null, "出了点小问题，请重新下单");
        }
    }
}
