/*
 * Template base for the credits log extractors. extract first asks the subclass for a partly
 * filled log built from the request and response. It then fills in the order number, business
 * type, credits and description from the request's parameter map. A null log, a null or empty map,
 * or a missing credits entry each make extract return null; the last case also clears the app
 * secret on MQ-wrapped requests. supports only forwards to supportsInternal, and callers must
 * check it before extract because subclasses cast without checking.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 积分相关接口日志解析抽象类
 */
abstract class AbstractCreditsLogExtractor implements CreditsLogExtractor {

    private static final Logger log = LoggerFactory.getLogger(AbstractCreditsLogExtractor.class);

    @Override public boolean supports(CreditsRequest request, CreditsResponse response) {
        return supportsInternal(request, response);
    }

    @Override public ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response) {
        final ConsumerCreditsLogSaveDto creditsLog = extractInternal(request, response);
        if (creditsLog == null) {
            // 上游解析中可能由于业务原因为null
            return null;
        }
        // Parameters are read only after extractInternal returns a log, so when a subclass returns
        // null its map is never touched.
        final Map<String, String> params = extractRequestParams(request);
        if (MapUtils.isEmpty(params)) {
            // 解析请求参数结果为空
            return null;
        }
        creditsLog.setOrderNum(params.get("orderNum"));
        creditsLog.setBizType(params.get("type"));
        if (params.get("credits") == null) {
            // 请求参数中积分为null，抛弃这类积分数据，并清理请求中的密钥
            removeAppSecret(request);
            return null;
        }
        // The value is parsed as a decimal long, so "150" becomes 150; a non-numeric value throws
        // NumberFormatException out of extract.
        creditsLog.setCredits(Long.parseLong(params.get("credits")));
        creditsLog.setDescription(params.get("description"));
        return creditsLog;
    }

    private void removeAppSecret(CreditsRequest request) {
        if (request == null || !(request instanceof SubCreditsMsgWrapper)) {
            return;
        }
        // The secret is set to null on the caller's own request object, so anyone who still holds
        // that request sees the change.
        SubCreditsMsgWrapper subCreditsMsgWrapper = (SubCreditsMsgWrapper) request;
        if (subCreditsMsgWrapper.getSubCreditsMsg() != null) {
            subCreditsMsgWrapper.getSubCreditsMsg().setAppSecret(null);
        }
    }

    /**
     * 判断该积分日志解析是否适合当前的请求和响应
     *
     * @param request  消耗积分请求
     * @param response 消耗积分响应
     * @return 返回true表示该实现适用于特定的请求和响应结果，返回false时调用下一个解析器
     */
    protected abstract boolean supportsInternal(CreditsRequest request, CreditsResponse response);

    /**
     * 提取请求的参数转化成map，主要涉及params
     *
     * @param request 积分请求
     * @return 返回请求中携带的参数数据
     */
    protected abstract Map<String, String> extractRequestParams(CreditsRequest request);

    /**
     * 进行真正的解析处理
     *
     * @param request  消耗积分请求
     * @param response 消耗积分响应
     * @return 返回解析后的积分日志，解析后若不适合作为积分日志输出则返回null，否则返回需要输出的积分日志信息
     */
    protected abstract ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response);
}
