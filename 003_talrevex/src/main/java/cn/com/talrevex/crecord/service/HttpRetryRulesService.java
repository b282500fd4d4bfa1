package cn.com.talrevex.crecord.service;

import cn.com.talrevex.domain.HttpMessageDO;

import java.util.Date;

/**
 * getNextTime is called when a record is first stored and after each failed send.
 */
public interface HttpRetryRulesService {

    public String[] getDefaultRetry();

    public String[] getRetryRule(HttpMessageDO record);

    public Date getNextTime(HttpMessageDO record);

    public Integer getRetryNumber(HttpMessageDO record);
}
