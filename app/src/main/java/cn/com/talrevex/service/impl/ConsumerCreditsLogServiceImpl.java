/*
 * Stores consumer credits change logs from either a ready save DTO or a credits request and
 * response pair. The composite extractor first turns the pair into a DTO, and the pair overload
 * then calls the DTO overload, so both paths write rows the same way.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.dao.ConsumerCreditsLogDAO;
import cn.com.talrevex.domain.ConsumerCreditsLogDO;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.wolf.utils.BeanUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消费者积分变更日志：由积分请求和响应解析出日志后保存
 */
@Service
public class ConsumerCreditsLogServiceImpl implements ConsumerCreditsLogService {

    @Autowired
    private CompositeCreditsLogExtractor compositeCreditsLogExtractor;

    @Autowired
    private ConsumerCreditsLogDAO consumerCreditsLogDAO;

    /**
     * 返回新记录的id
     */
    @Override
    public Long save(ConsumerCreditsLogSaveDto log) {
        ConsumerCreditsLogDO logDO = BeanUtils.copy(log, ConsumerCreditsLogDO.class);
        // BeanUtils copies the matching properties, then the two enum fields are overwritten with
        // their codes. A null changeType or logStatus throws NullPointerException here, before
        // anything is inserted.
        logDO.setChangeType(log.getChangeType().getCode());
        logDO.setLogStatus(log.getLogStatus().getCode());
        // The id that the DAO insert returns becomes the method's result.
        return consumerCreditsLogDAO.insert(logDO);
    }

    /**
     * Returns null, saving nothing, when no extractor makes a log of the pair.
     */
    @Override
    public Long save(CreditsRequest creditsRequest, CreditsResponse response) {
        ConsumerCreditsLogSaveDto log = compositeCreditsLogExtractor.extract(creditsRequest, response);
        if (log == null) {
            return null;
        }
        return save(log);
    }
}
