package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

/**
 * 积分验证结果提取器
 */
interface CreditsLogExtractor {

    /**
     * 是否支持类型
     */
    boolean supports(CreditsRequest request, CreditsResponse response);

    /**
     * 提取积分日志
     */
    ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response);
}
