/*
 * Handles credits additions made over RPC by matching a CreditsMessageDto request with a
 * CreditsCallbackMessage response. It builds an addition log marked successful. The base class
 * then fills in the order number, credits and description from the request's auth parameters.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * RPC添加积分相关日志解析器
 */
@Component
class RpcAddCreditsLogExtractor extends AbstractCreditsLogExtractor {

    @Override public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        return request instanceof CreditsMessageDto && response instanceof CreditsCallbackMessage;
    }

    @Override protected Map<String, String> extractRequestParams(CreditsRequest request) {
        final CreditsMessageDto req = (CreditsMessageDto) request;
        return req.getAuthParams();
    }

    @Override protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        final CreditsMessageDto req = (CreditsMessageDto) request;
        final CreditsCallbackMessage resp = (CreditsCallbackMessage) response;
        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        creditsLog.setConsumerId(Long.valueOf(req.getConsumerId()));
        creditsLog.setAppId(Long.valueOf(req.getAppId()));
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.ADD);
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);
        creditsLog.setOrderTime(new Date(req.getTimestamp()));
        // The callback message is parsed as a JSON object and its bizId is read, so {"bizId":"A1"}
        // gives A1. A message without that key leaves the developer business id null.
        creditsLog.setDeveloperBizId(JSON.parseObject(resp.getMessage()).getString("bizId"));
        creditsLog.setBizId(req.getBizId());
        // The relation type is copied as it is; unlike the MQ path, no null check here drops the
        // log.
        creditsLog.setRelationType(req.getRelationType());
        creditsLog.setRelationId(req.getRelationId());
        return creditsLog;
    }
}
