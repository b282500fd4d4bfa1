package cn.com.talrevex.service.impl;

import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.service.HttpRetryRulesService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A retry rule is the list of waits, in seconds, before each retry; its length is the retry
 * number. A record that has already been tried n times waits the n-th entry (the last one once n
 * runs past the end).
 */
@Service
public class HttpRetryRulesServiceImpl implements HttpRetryRulesService {

    //默认重试规则：1分钟、5分钟、10分钟、30分钟、1小时
    private static final String[] DEFAULT_RETRY = {"60", "300", "600", "1800", "3600"};

    @Autowired
    private HttpMessageDAO httpMessageDAO;

    @Override
    public String[] getDefaultRetry() {
        return DEFAULT_RETRY.clone();
    }

    @Override
    public String[] getRetryRule(HttpMessageDO record) {
        return getDefaultRetry();
    }

    @Override
    public Date getNextTime(HttpMessageDO record) {
        return new Date(System.currentTimeMillis() + getNextSecond(record) * 1000L);
    }

    @Override
    public Integer getRetryNumber(HttpMessageDO record) {
        return getRetryRule(record).length;
    }

    @Override
    public Integer getNextSecond(HttpMessageDO record) {
        String[] rule = getRetryRule(record);
        int number = record.getNumber();
        return Integer.valueOf(rule[Math.min(number, rule.length - 1)].trim());
    }

    @Override
    public void updateNextTime(HttpMessageDO record) {
        httpMessageDAO.updateNextTime(record.getId(), getNextSecond(record));
    }

    /**
     * A row its sender could not send is left as it was, so the count is what ends it.
     */
    @Override
    public boolean countRetry(HttpMessageDO record) {
        if (record.getNumber() >= getRetryNumber(record)) {
            httpMessageDAO.delete(record.getId());
            return false;
        }
        record.setNumber(record.getNumber() + 1);
        httpMessageDAO.updateNumber(record.getId(), record.getNumber());
        return true;
    }
}
