/*
 * Handles credits deductions that arrive as MQ messages by matching a SubCreditsMsgWrapper request
 * with a SubCreditsResultMsgDto response. It builds a deduction log marked successful from the
 * wrapped message. The base class fills in the order number, credits and the other fields from the
 * message's auth parameters.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.api.bo.subcredits.SubCreditsResultMsgDto;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * MQ消耗积分相关日志解析器
 */
@Component
class MqSubCreditsLogExtractor extends AbstractCreditsLogExtractor {

    @Override public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        return request instanceof SubCreditsMsgWrapper && response instanceof SubCreditsResultMsgDto;
    }

    @Override protected Map<String, String> extractRequestParams(CreditsRequest request) {
        // The cast holds only because supportsInternal accepted this request type first.
        final SubCreditsMsgWrapper req = (SubCreditsMsgWrapper) request;
        return req.getSubCreditsMsg().getAuthParams();
    }

    @Override protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        final SubCreditsMsgWrapper req = (SubCreditsMsgWrapper) request;
        final SubCreditsResultMsgDto resp = (SubCreditsResultMsgDto) response;
        // A message without a relation type yields no log, and the base class then returns null.
        if (req.getSubCreditsMsg().getRelationType() == null) {
            return null;
        }
        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        creditsLog.setConsumerId(req.getSubCreditsMsg().getConsumerId());
        creditsLog.setAppId(req.getSubCreditsMsg().getAppId());
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.SUB);
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);
        // The timestamp is read as milliseconds since the epoch, which is what Date(long) expects.
        creditsLog.setOrderTime(new Date(req.getSubCreditsMsg().getTimestamp()));
        // The developer business id comes from the response, while bizId comes from the request.
        creditsLog.setDeveloperBizId(resp.getBizId());
        creditsLog.setBizId(req.getSubCreditsMsg().getBizId());
        creditsLog.setRelationType(req.getSubCreditsMsg().getRelationType().getMsg());
        creditsLog.setRelationId(req.getSubCreditsMsg().getRelationId());
        return creditsLog;
    }
}
