/*
 * Records credit add and subtract calls, and the responses to them, as reconciliation records, but
 * only for app ids in the configured reconciliation set. The save methods build a
 * ReconciliationRecordDto from a Dubbo message, an MQ wrapper or a supplier request and pass it to
 * reconciliationRecordService.saveOrUpdate. Later, the public updateCreditsRsp overloads and
 * updateVirtualAddCreditsRsp work out the same order number and funnel into one private overload.
 * That overload parses the response body, calls update, and retries when the update reports false.
 * Both paths use the relation id unless the auth params carry a non-blank "orderNum", so they
 * arrive at the same order number. Apart from mallExchangeNotify, the writes run on the shared
 * pool, and their exceptions are logged rather than rethrown.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.boot.profiler.DBTimeProfiler;
import cn.com.talrevex.constant.ReconciliationConfig;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.reconciliation.ReconciliationRecordService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;
import cn.com.talrevex.thirdparty.enums.reconciliation.ReconciliationLogTypeEnum;
import cn.com.talrevex.thirdparty.enums.reconciliation.ReconciliationRespStatusEnum;
import cn.com.talrevex.tool.AssembleTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReconciliationBizService {

    private static final Logger logger = LoggerFactory.getLogger(ReconciliationBizService.class);
    /**
     * Supplies the app id set that isReconcile checks every call against; an app missing from it
     * is skipped by every public entry point.
     */
    @Autowired
    private ReconciliationConfig reconciliationConfig;

    /**
     * A single pool runs all asynchronous saves and updates. Update retries sleep on these
     * threads, so one failing update can hold a thread for about three seconds.
     */
    @Resource(name = "reconExecutorService")
    private ExecutorService executorService;

    @Autowired
    private ReconciliationRecordService reconciliationRecordService;

    /**
     * Returns false for a null id or a null or empty set, and otherwise checks membership. For
     * example, with the set {1001}, app 1001 passes and 1002 is dropped.
     */
    private boolean isReconcile(Long appId) {
        if (appId == null || CollectionUtils.isEmpty(reconciliationConfig.getAppIdSet())) {
            return false;
        }
        return reconciliationConfig.getAppIdSet().contains(appId);
    }

    /***
     *  记录dubbo扣除积分
     * */
    public void saveRpcSubCreditsMsg(CreditsMessage request) {
        // The filter runs on the caller's thread before anything is submitted, so requests from
        // non-reconciled apps cost only this check.
        if (!isReconcile(Long.valueOf(request.getAppId()))) {
            return;
        }
        logger.info("reconcile rpc减积分：{}", JSONObject.toJSONString(request));
        // The returned Future is ignored, so failures are visible only through the catch below.
        executorService.submit(() -> {
            try {
                String url = request.getHttpUrl();
                String orderNum = request.getRelationId();
                Map<String, String> authParamMap;
                // Only an exact, lower-case "post" uses the supplied auth map. Any other value,
                // including null or "POST", reads the parameters from the URL's query string
                // instead.
                if (Objects.equals(request.getHttpType(), "post")) {
                    authParamMap = request.getAuthParams();
                } else {
                    String authParams = url.substring(url.indexOf('?') + 1);
                    authParamMap = AssembleTool.getUrlParams(authParams);
                }

                // A non-blank orderNum in the auth params replaces the relation id. The update
                // methods apply the same rule so that they produce the same order number.
                if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
                    orderNum = authParamMap.get("orderNum");
                }

                ReconciliationRecordDto dto = wrapReconciliationLog(Long.valueOf(request.getAppId()), orderNum,
                        request.getRelationType(), authParamMap, request.getParams(), ReconciliationLogTypeEnum.SUB_CREDITS);

                reconciliationRecordService.saveOrUpdate(dto);
            } catch (Exception e) {
                logger.error("save对账记录出错, appId:{}, relationId:{}, relationType:{}, ", request.getAppId(),
                        request.getRelationId(), request.getRelationType(), e);
            }
        });
    }

    /***
     *  记录mq扣除积分
     * */
    public void saveMqSubCreditsMsg(SubCreditsMsgWrapper subCreditsMsgWrapper) {

        // A null app id in the MQ message makes isReconcile return false, so nothing is recorded.
        if (!isReconcile(subCreditsMsgWrapper.getSubCreditsMsg().getAppId())) {
            return;
        }

        logger.info("reconcile mq减积分：{}", JSONObject.toJSONString(subCreditsMsgWrapper));

        executorService.submit(() -> {
            try {
                ReconciliationRecordDto dto = wrapReconciliationLog(subCreditsMsgWrapper);
                reconciliationRecordService.saveOrUpdate(dto);
            } catch (Exception e) {
                logger.error("save对账记录出错, appId:{}, relationId:{}, relationType:{}, ",
                        subCreditsMsgWrapper.getSubCreditsMsg().getAppId(),
                        subCreditsMsgWrapper.getSubCreditsMsg().getRelationId(),
                        subCreditsMsgWrapper.getSubCreditsMsg().getRelationType(), e);
            }
        });
    }

    /**
     * Takes the user id and credits from the message's credit-consume params, not from the auth
     * params. A null creditConsumeParams throws, and the submitting task's catch logs it.
     */
    private ReconciliationRecordDto wrapReconciliationLog(SubCreditsMsgWrapper subCreditsMsgWrapper) {

        SubCreditsMsgDto subCreditsMsgDto = subCreditsMsgWrapper.getSubCreditsMsg();
        CreditConsumeParams creditConsumeParams = subCreditsMsgDto.getCreditConsumeParams();

        Map<String, String> paramMap = subCreditsMsgDto.getParams();
        Map<String, String> authParamMap = subCreditsMsgDto.getAuthParams();

        ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
        reconciliationRecordDto.setOrderNum(subCreditsMsgDto.getRelationId());
        reconciliationRecordDto.setPartnerUserId(creditConsumeParams.getUid());
        reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.SUB_CREDITS.getCode());
        reconciliationRecordDto.setSendTime(new Date());

        if (MapUtils.isNotEmpty(paramMap)) {
            reconciliationRecordDto.setOptId(paramMap.get("opId"));
        }

        // Same order-number override as the Dubbo paths, so the saved key agrees with
        // updateCreditsRsp(SubCreditsMsgWrapper, ...).
        if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
            reconciliationRecordDto.setOrderNum(authParamMap.get("orderNum"));
        }

        // The relation type is stored as its message text. The wrapper's update overload converts
        // it the same way.
        if (subCreditsMsgDto.getRelationType() != null) {
            reconciliationRecordDto.setOptType(subCreditsMsgDto.getRelationType().getMsg());
        }

        reconciliationRecordDto.setCredits(creditConsumeParams.getCredits());

        reconciliationRecordDto.setAppId(subCreditsMsgDto.getAppId());

        return reconciliationRecordDto;
    }

    /**
     * authParamMap must be non-null, because it is read below without a check. A null map throws
     * inside the caller's task, and no record is saved.
     */
    private ReconciliationRecordDto wrapReconciliationLog(Long appId, String relationId, String relationType,
                                                          Map<String, String> authParamMap,
                                                          Map<String, String> paramMap,
                                                          ReconciliationLogTypeEnum logTypeEnum) {
        ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
        reconciliationRecordDto.setOrderNum(relationId);
        reconciliationRecordDto.setPartnerUserId(authParamMap.get("uid"));
        reconciliationRecordDto.setLogType(logTypeEnum.getCode());
        reconciliationRecordDto.setSendTime(new Date());

        if (MapUtils.isNotEmpty(paramMap)) {
            reconciliationRecordDto.setOptId(paramMap.get("opId"));
        }

        if (StringUtils.isNotBlank(relationType)) {
            reconciliationRecordDto.setOptType(relationType);
        }

        // Credits must parse as a whole number. For example, "10.5" throws NumberFormatException,
        // which the caller logs, and the record is not saved. Blank or missing credits leave the
        // field unset.
        String credits = authParamMap.get("credits");
        if (StringUtils.isNotBlank(credits)) {
            reconciliationRecordDto.setCredits(Long.valueOf(credits));
        }

        reconciliationRecordDto.setAppId(appId);

        return reconciliationRecordDto;
    }

    /***
     *  记录dubbo加积分
     * */
    public void saveAddCreditsMsg(CreditsMessageDto request) {

        // Mirrors saveRpcSubCreditsMsg step for step; the only difference is that the record is
        // typed ADD_CREDITS.
        if (!isReconcile(Long.valueOf(request.getAppId()))) {
            return;
        }

        logger.info("reconcile 加积分：{}", JSONObject.toJSONString(request));
        executorService.submit(() -> {
            try {
                String url = request.getHttpUrl();
                String orderNum = request.getRelationId();
                Map<String, String> authParamMap;
                if (Objects.equals(request.getHttpType(), "post")) {
                    authParamMap = request.getAuthParams();
                } else {
                    String authParams = url.substring(url.indexOf('?') + 1);
                    authParamMap = AssembleTool.getUrlParams(authParams);
                }

                if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
                    orderNum = authParamMap.get("orderNum");
                }

                ReconciliationRecordDto dto = wrapReconciliationLog(Long.valueOf(request.getAppId()), orderNum,
                        request.getRelationType(), authParamMap, request.getParams(), ReconciliationLogTypeEnum.ADD_CREDITS);
                reconciliationRecordService.saveOrUpdate(dto);
            } catch (Exception e) {
                logger.error("save对账记录出错, appId:{}, relationId:{}, relationType:{}, ", request.getAppId(),
                        request.getRelationId(), request.getRelationType(), e);
            }
        });
    }

    /***
     *  记录普兑订单
     * */
    public void mallExchangeNotify(ReconciliationRecordDto dto) {

        // Runs synchronously on the caller's thread and saves the DTO as given, without filling in
        // any fields.
        if (!isReconcile(dto.getAppId())) {
            return;
        }

        logger.info("reconcile 普兑订单：{}", JSONObject.toJSONString(dto));

        reconciliationRecordService.saveOrUpdate(dto);
    }

    /***
     *  更新接口返回信息
     * */
    public void updateCreditsRsp(CreditsMessageDto request, String body, Boolean addCredits) {
        // The app-id parse sits inside the try, so a bad id is logged here instead of reaching the
        // caller.
        try {
            Long appId = Long.valueOf(request.getAppId());
            if (!isReconcile(appId)) {
                return;
            }
            String relationType = request.getRelationType();
            String relationId = request.getRelationId();
            String url = request.getHttpUrl();
            Map<String, String> authParamMap;
            if (Objects.equals(request.getHttpType(), "post")) {
                authParamMap = request.getAuthParams();
            } else {
                String authParams = url.substring(url.indexOf('?') + 1);
                authParamMap = AssembleTool.getUrlParams(authParams);
            }
            if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
                relationId = authParamMap.get("orderNum");
            }
            logger.info("reconcile update：relation id:{}, appId:{}, relationType:{}, body:{}",
                    request.getRelationId(), appId, relationType, body);
            updateCreditsRsp(appId, body, addCredits, relationId, relationType);
        } catch (Exception e) {
            logger.error("更新对账记录出错, request:{}, body:{}, addCredits:{}, ", JSONObject.toJSONString(request), body, addCredits, e);
        }
    }

    /**
     * Whether the record is treated as an add or a subtract is decided only by addCredits, not by
     * the request's type.
     */
    public void updateCreditsRsp(CreditsMessage request, String body, Boolean addCredits) {

        try {
            Long appId = Long.valueOf(request.getAppId());
            if (!isReconcile(appId)) {
                return;
            }
            String relationType = request.getRelationType();
            String relationId = request.getRelationId();
            String url = request.getHttpUrl();
            Map<String, String> authParamMap;
            if (Objects.equals(request.getHttpType(), "post")) {
                authParamMap = request.getAuthParams();
            } else {
                String authParams = url.substring(url.indexOf('?') + 1);
                authParamMap = AssembleTool.getUrlParams(authParams);
            }
            if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
                relationId = authParamMap.get("orderNum");
            }
            logger.info("reconcile update：relation id:{}, appId:{}, relationType:{}, body:{}",
                    request.getRelationId(), appId, relationType, body);
            updateCreditsRsp(appId, body, addCredits, relationId, relationType);
        } catch (Exception e) {
            logger.error("更新对账记录出错, request:{}, body:{}, addCredits:{}, ", JSONObject.toJSONString(request), body, addCredits, e);
        }
    }

    /**
     * A null app id makes longValue throw, and the catch below logs it.
     */
    public void updateCreditsRsp(SubCreditsMsgWrapper subCreditsMsgWrapper, String body, Boolean addCredits) {
        try {
            SubCreditsMsgDto request = subCreditsMsgWrapper.getSubCreditsMsg();
            Long appId = request.getAppId().longValue();
            if (!isReconcile(appId)) {
                return;
            }
            String relationId = request.getRelationId();
            Map<String, String> authParamMap = request.getAuthParams();
            if (MapUtils.isNotEmpty(authParamMap) && StringUtils.isNotBlank(authParamMap.get("orderNum"))) {
                relationId = authParamMap.get("orderNum");
            }
            // Converted to its message text so that it matches the optType written by
            // wrapReconciliationLog(SubCreditsMsgWrapper).
            String relationType = null;
            if (request.getRelationType() != null) {
                relationType = request.getRelationType().getMsg();
            }
            logger.info("reconcile update：relation id:{}, appId:{}, relationType:{}, body:{}",
                    request.getRelationId(), appId, relationType, body);
            updateCreditsRsp(appId, body, addCredits, relationId, relationType);
        } catch (Exception e) {
            logger.error("更新对账记录出错, request:{}, body:{}, addCredits:{}, ",
                    JSONObject.toJSONString(subCreditsMsgWrapper.getSubCreditsMsg()), body, addCredits, e);
        }
    }

    /**
     * Builds only the fields used as the update key (order number, app id, log type, opt type)
     * plus the parsed response. The isReconcile check repeats the callers' check.
     */
    private void updateCreditsRsp(Long appId, String body, Boolean addCredits,
                                  String relationId, String relationType) {
        if (!isReconcile(appId)) {
            return;
        }
        logger.info("reconcile update：relation id:{}, appId:{}, relationType:{}, body:{}",
                relationId, appId, relationType, body);
        executorService.submit(() -> {
            try {
                ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
                reconciliationRecordDto.setOrderNum(relationId);
                reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.SUB_CREDITS.getCode());
                reconciliationRecordDto.setAppId(appId);
                reconciliationRecordDto.setOptType(relationType);

                // A null addCredits throws on unboxing; the catch below logs it and the update is
                // dropped.
                if (addCredits) {
                    reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.ADD_CREDITS.getCode());
                }
                parseRespBody(body, reconciliationRecordDto);
                // Only the boolean half of the pair is used. An explicit false starts retry at
                // count 0, while a null flag counts as no failure.
                Pair<Integer, Boolean> pair = reconciliationRecordService.update(reconciliationRecordDto);
                if (BooleanUtils.isFalse(pair.getRight())) {
                    retry(0, reconciliationRecordDto);
                }
            } catch (Exception e) {
                logger.error("update响应结果出错, appId:{}, relationId:{}, relationType:{}, body:{}, ",
                        appId, relationId, relationType, body, e);
            }
        });
    }

    /**
     * Each call increments the count before checking it. Starting from 0, updates run at counts 1,
     * 2 and 3, each after a one-second sleep, and the fourth call logs and stops. That makes at
     * most four updates including the first. An interrupt ends retrying, while any other exception
     * retries with the count already increased.
     */
    @DBTimeProfiler
    private void retry(int retryTimes, ReconciliationRecordDto reconciliationRecordDto) {
        retryTimes++;
        try {
            if (retryTimes > 3) {
                logger.error("对账更新重试{}次，依旧失败，取消重试，dto={}",
                        3, JSONObject.toJSONString(reconciliationRecordDto));
                return;
            }
            // 休眠1秒后再更新
            TimeUnit.SECONDS.sleep(1);
            Pair<Integer, Boolean> pair = reconciliationRecordService.update(reconciliationRecordDto);
            if (BooleanUtils.isFalse(pair.getRight())) {
                retry(retryTimes, reconciliationRecordDto);
            }
        } catch (InterruptedException e) {
            logger.warn("", e);
        } catch (Exception e) {
            logger.warn("", e);
            retry(retryTimes, reconciliationRecordDto);
        }
    }


    /***
     *  解析响应结果
     * */
    private void parseRespBody(String body, ReconciliationRecordDto dto) {
        // A blank body leaves both response status and body unset. Any other body starts as FAIL
        // and becomes SUCCESS only if its "status" is "success" or "ok", ignoring case. Non-JSON
        // text makes JSON.parseObject throw, which is caught in the calling task, so no update
        // happens.
        String respBody = body;
        if (StringUtils.isNotBlank(body)) {
            // 暂时只做成功和失败
            dto.setResponseStatus(ReconciliationRespStatusEnum.FAIL.getCode());
            JSONObject json = JSON.parseObject(body);
            if (json != null && ("success".equalsIgnoreCase(json.getString("status"))
                    || "ok".equalsIgnoreCase(json.getString("status")))) {
                dto.setResponseStatus(ReconciliationRespStatusEnum.SUCCESS.getCode());
            }
            // Caps the stored body at 255 characters; for example, a 300-character body keeps its
            // first 255.
            if (respBody.length() > 255) {
                respBody = respBody.substring(0, 255);
            }
            dto.setResponseBody(respBody);
        }
    }

    /***
     *  记录虚拟商品 dubbo 加积分
     * */
    public void saveVirtualAddCreditsMsg(SupplierRequest request) {

        if (!isReconcile(Long.valueOf(request.getAppId()))) {
            return;
        }

        // A second gate besides the app set: the supplier request itself must ask to be recorded.
        if (!request.isSaveReconciliationRecord()) {
            return;
        }

        logger.info("saveVirtualAddCreditsMsg 加积分：{}", JSONObject.toJSONString(request));
        executorService.submit(() -> {
            try {
                Map<String, String> authParamMap = request.getAuthParams();
                // The order number comes only from the auth params. Relation type and params are
                // passed as null, so optType and optId stay unset.
                String orderNum = authParamMap.get("orderNum");
                ReconciliationRecordDto dto = wrapReconciliationLog(Long.valueOf(request.getAppId()), orderNum,
                        null, authParamMap, null, ReconciliationLogTypeEnum.ADD_CREDITS);
                reconciliationRecordService.saveOrUpdate(dto);
            } catch (Exception e) {
                logger.error("save对账记录出错, SupplierRequest:{}, ", JSON.toJSONString(request), e);
            }
        });
    }

    /***
     *  更新虚拟商品加积分接口返回信息
     * */
    public void updateVirtualAddCreditsRsp(SupplierRequest request, String body) {
        // Uses the same two gates as saveVirtualAddCreditsMsg. The update is always typed
        // ADD_CREDITS with a null relation type, which matches the saved row's empty optType.
        try {
            Long appId = Long.valueOf(request.getAppId());
            if (!isReconcile(appId)) {
                return;
            }
            if (!request.isSaveReconciliationRecord()) {
                return;
            }
            Map<String, String> authParamMap = request.getAuthParams();
            String relationId = authParamMap.get("orderNum");
            logger.info("reconcile update：relation id:{}, appId:{}, relationType:{}, body:{}",
                    relationId, appId, null, body);
            updateCreditsRsp(appId, body, true, relationId, null);
        } catch (Exception e) {
            logger.error("更新对账记录出错", e);
        }
    }
}
