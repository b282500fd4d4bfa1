/*
 * Saves consumer credit log records and returns a Long. A record can come from a prepared save DTO
 * or from a credits request together with its response.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

public interface ConsumerCreditsLogService {
    Long save(ConsumerCreditsLogSaveDto log);

    Long save(CreditsRequest creditsRequest, CreditsResponse response);
}
