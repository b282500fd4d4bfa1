package cn.com.talrevex.service;

import cn.com.talrevex.domain.HttpMessageDO;

import java.util.Date;

/**
 * getNextSecond (or getNextTime) is called when a record is first stored and after each failed send.
 */
public interface HttpRetryRulesService {

    public String[] getDefaultRetry();

    public String[] getRetryRule(HttpMessageDO record);

    public Date getNextTime(HttpMessageDO record);

    public Integer getRetryNumber(HttpMessageDO record);

    /**
     * 距下次重试的秒数
     */
    public Integer getNextSecond(HttpMessageDO record);

    /**
     * 按重试规则更新下次重试时间
     */
    public void updateNextTime(HttpMessageDO record);

    /**
     * 重试任务重发到期的行前记一次重试；重试次数已用完的行删除，返回false不再重发
     */
    public boolean countRetry(HttpMessageDO record);
}
