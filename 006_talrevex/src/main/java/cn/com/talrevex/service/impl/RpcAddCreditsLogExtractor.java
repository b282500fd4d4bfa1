/*
 * Extractor for the add-credits path. It accepts a CreditsMessageDto request paired with a
 * CreditsCallbackMessage response and builds an ADD, SUCCESS log record, taking its parameters
 * from the request's authParams.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class RpcAddCreditsLogExtractor extends AbstractCreditsLogExtractor {

    @Override
    public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        return request instanceof CreditsMessageDto && response instanceof CreditsCallbackMessage;
    }

    @Override
    protected Map<String, String> extractRequestParams(CreditsRequest request) {
        CreditsMessageDto req = (CreditsMessageDto) request;
        return req.getAuthParams();
    }

    @Override
    protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        // These casts hold because the base class calls this only after supportsInternal has
        // matched both types.
        CreditsMessageDto req = (CreditsMessageDto) request;
        CreditsCallbackMessage resp = (CreditsCallbackMessage) response;
        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        // Consumer and app ids are converted with Long.valueOf, so if the ids are text, any
        // non-numeric value throws and no record is built.
        creditsLog.setConsumerId(Long.valueOf(req.getConsumerId()));
        creditsLog.setAppId(Long.valueOf(req.getAppId()));
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.ADD);
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);
        creditsLog.setOrderTime(new Date(req.getTimestamp()));
        // The developer's bizId is not a field of the callback. It is read from the callback's
        // message text, which must parse as a JSON object; a message of {"bizId":"B1"} gives B1.
        creditsLog.setDeveloperBizId(JSON.parseObject(resp.getMessage()).getString("bizId"));
        creditsLog.setBizId(req.getBizId());
        creditsLog.setRelationType(req.getRelationType());
        creditsLog.setRelationId(req.getRelationId());
        return creditsLog;
    }
}
