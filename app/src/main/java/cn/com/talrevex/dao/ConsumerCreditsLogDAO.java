package cn.com.talrevex.dao;

import cn.com.talrevex.domain.ConsumerCreditsLogDO;

/**
 * 消费余额日志
 */
public interface ConsumerCreditsLogDAO {

    /**
     * 插入一条积分变更日志
     * 
     * @param consumerCreditsLogDO
     */
    Long insert(ConsumerCreditsLogDO consumerCreditsLogDO);

}
