/*
 * Extractor for the subtract-credits path. It accepts a SubCreditsMsgWrapper request paired with a
 * SubCreditsResultMsgDto response and builds a SUB, SUCCESS log record from the wrapped message,
 * taking its parameters from the message's authParams.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.biz.tool.talrevex.subcredits.SubCreditsResultMsgDto;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class MqSubCreditsLogExtractor extends AbstractCreditsLogExtractor {

    @Override
    public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        return request instanceof SubCreditsMsgWrapper && response instanceof SubCreditsResultMsgDto;
    }

    @Override
    protected Map<String, String> extractRequestParams(CreditsRequest request) {
        SubCreditsMsgWrapper req = (SubCreditsMsgWrapper) request;
        return req.getSubCreditsMsg().getAuthParams();
    }

    @Override
    protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        // These casts hold because the base class calls this only after supportsInternal has
        // matched both types.
        SubCreditsMsgWrapper req = (SubCreditsMsgWrapper) request;
        SubCreditsResultMsgDto resp = (SubCreditsResultMsgDto) response;
        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        creditsLog.setConsumerId(req.getSubCreditsMsg().getConsumerId());
        creditsLog.setAppId(req.getSubCreditsMsg().getAppId());
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.SUB);
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);
        // The message timestamp is read as epoch milliseconds.
        creditsLog.setOrderTime(new Date(req.getSubCreditsMsg().getTimestamp()));
        // Two ids are kept apart. developerBizId is the bizId from the developer's response, and
        // bizId is the one carried in the outgoing message.
        creditsLog.setDeveloperBizId(resp.getBizId());
        creditsLog.setBizId(req.getSubCreditsMsg().getBizId());
        // The relation type is stored by its msg text, so the message must carry a non-null
        // relation type here.
        creditsLog.setRelationType(req.getSubCreditsMsg().getRelationType().getMsg());
        creditsLog.setRelationId(req.getSubCreditsMsg().getRelationId());
        return creditsLog;
    }
}
