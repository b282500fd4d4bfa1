/*
 * Declares two ways to save a consumer credits log entry: from a prepared save DTO, or from a
 * credits request with its response. Each returns a Long.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

public interface ConsumerCreditsLogService {

    Long save(ConsumerCreditsLogSaveDto saveDto);

    Long save(CreditsRequest creditsRequest, CreditsResponse creditsResponse);
}
