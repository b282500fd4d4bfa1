/*
 * Builds a credits log entry for a credit deduction from a CreditsMessage request and its
 * CreditsCallbackMessage reply, as one concrete AbstractCreditsLogExtractor. supportsInternal
 * accepts a pair only when both objects have those types, and both extract methods cast to them
 * unchecked, so they rely on that check having passed first.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class RpcSubCreditsLogExtractor extends AbstractCreditsLogExtractor {

    @Override
    public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        // Both types must match; a CreditsMessage paired with any other response type is rejected.
        return request instanceof CreditsMessage && response instanceof CreditsCallbackMessage;
    }

    @Override
    protected Map<String, String> extractRequestParams(CreditsRequest request) {
        CreditsMessage req = (CreditsMessage) request;
        return req.getAuthParams();
    }

    @Override
    protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        CreditsMessage req = (CreditsMessage) request;
        CreditsCallbackMessage resp = (CreditsCallbackMessage)response;

        // 创建记录
        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        creditsLog.setConsumerId(Long.valueOf(req.getConsumerId()));
        creditsLog.setAppId(Long.valueOf(req.getAppId()));

        // 状态信息
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.SUB);
        // The status is set to SUCCESS whatever the callback says.
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);

        // 时间
        creditsLog.setOrderTime(new Date(req.getTimestamp()));

        // The developer's business id comes from the reply, not the request: the message text is
        // parsed as a JSON object and its "bizId" read, giving null when the key is absent and an
        // exception when the text is not a JSON object.
        creditsLog.setDeveloperBizId(JSON.parseObject(resp.getMessage()).getString("bizId"));
        creditsLog.setBizId(req.getBizId());
        creditsLog.setRelationType(req.getRelationType());
        creditsLog.setRelationId(req.getRelationId());
        return creditsLog;
    }
}
