/*
 * Hands each request and response pair to the first injected CreditsLogExtractor whose supports
 * accepts it, in the order of the injected list. supports and extract each run this search, so a
 * caller that checks before extracting looks up the match twice. With no match, extract returns
 * null.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsRequest;
import cn.com.talrevex.biz.tool.talrevex.dto.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class CompositeCreditsLogExtractor implements CreditsLogExtractor {

    @Resource
    private List<CreditsLogExtractor> extractors;

    @Override
    public boolean supports(CreditsRequest request, CreditsResponse response) {
        return this.getExtractor(request, response) != null;
    }

    @Override
    public ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response) {
        CreditsLogExtractor handler = this.getExtractor(request, response);
        if (handler != null) {
            return handler.extract(request, response);
        }
        return null;
    }

    /**
     * This is a linear scan where the first match wins, so when two extractors accept the same
     * pair, list order decides.
     */
    private CreditsLogExtractor getExtractor(CreditsRequest request, CreditsResponse response) {
        for (CreditsLogExtractor extractor : this.extractors) {
            if (extractor.supports(request, response)) {
                return extractor;
            }
        }
        return null;
    }
}
