/*
 * Turns a credits request and its response into a ConsumerCreditsLogSaveDto. extract asks the
 * subclass for a base record built from the message and response. It then fills the order number,
 * business type, credits and description from the subclass's request parameter map. Subclasses
 * supply the three hooks, and supports only delegates to supportsInternal.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import com.alibaba.fastjson.JSON;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractCreditsLogExtractor implements CreditsLogExtractor {

    private static final Logger log = LoggerFactory.getLogger(AbstractCreditsLogExtractor.class);

    @Override
    public boolean supports(CreditsRequest request, CreditsResponse response) {
        return this.supportsInternal(request, response);
    }

    @Override
    public ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response) {
        // The base record is built before the parameters are checked, so an empty parameter map
        // discards it and the caller gets null rather than a partial record.
        ConsumerCreditsLogSaveDto creditsLog = this.extractInternal(request, response);
        Map<String, String> params = this.extractRequestParams(request);
        if (MapUtils.isEmpty(params)) {
            log.info("积分记录获取params为null, request={}", JSON.toJSONString(request));
            return null;
        }
        // orderNum and type are copied as they are, so a missing key leaves that field null
        // without stopping the extraction.
        creditsLog.setOrderNum(params.get("orderNum"));
        creditsLog.setBizType(params.get("type"));
        // Credits is the one required parameter and a missing value gives null. A value that is
        // not a decimal long, such as "12a", makes Long.parseLong throw out of extract, because
        // this call is outside the try.
        if (params.get("credits") == null) {
            log.info("积分记录获取credits为null, request={}", JSON.toJSONString(request));
            return null;
        }
        creditsLog.setCredits(Long.parseLong(params.get("credits")));
        String description = params.get("description");
        // A decoding failure loses only the description, and the record is still returned.
        // URLDecoder turns both "a%20b" and "a+b" into "a b".
        try {
            if (StringUtils.isNotEmpty(description)) {
                creditsLog.setDescription(URLDecoder.decode(description, StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            log.error("积分记录获取描述失败, description={}", description, e);
        }
        return creditsLog;
    }

    /**
     * 判断是否支持
     */
    protected abstract boolean supportsInternal(CreditsRequest request, CreditsResponse response);

    /**
     * 提取请求参数
     */
    protected abstract Map<String, String> extractRequestParams(CreditsRequest request);

    /**
     * 提取积分日志
     */
    protected abstract ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response);
}
