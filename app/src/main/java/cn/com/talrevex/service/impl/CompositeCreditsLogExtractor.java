/*
 * Delegates extraction to the first extractor in the injected list whose supports accepts the
 * request and response pair. supports reports whether any such extractor exists, and extract
 * returns null when none does. The order of the injected list decides which extractor wins when
 * more than one matches.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 组合消耗积分日志解析器
 */
@Component
public class CompositeCreditsLogExtractor implements CreditsLogExtractor {

    @Resource
    private List<CreditsLogExtractor> extractors;

    @Override public boolean supports(CreditsRequest request, CreditsResponse response) {
        return getExtractor(request, response) != null;
    }

    @Override public ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response) {
        // The lookup runs again here rather than being cached, so the matching extractor is
        // searched for a second time even if supports was just called.
        CreditsLogExtractor handler = getExtractor(request, response);
        if (handler != null) {
            return handler.extract(request, response);
        }
        return null;
    }

    private CreditsLogExtractor getExtractor(CreditsRequest request, CreditsResponse response) {
        for (CreditsLogExtractor extractor : extractors) {
            if (extractor.supports(request, response)) {
                return extractor;
            }
        }
        return null;
    }
}
