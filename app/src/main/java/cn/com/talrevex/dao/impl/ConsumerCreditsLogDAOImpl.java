/*
 * Writes one consumer credits log row into the CONSUMER_CRECORD schema through BaseDAO and gives
 * back its key.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.ConsumerCreditsLogDAO;
import cn.com.talrevex.domain.ConsumerCreditsLogDO;

import org.springframework.stereotype.Repository;

@Repository
public class ConsumerCreditsLogDAOImpl extends BaseDAO implements ConsumerCreditsLogDAO {

    /**
     * 返回新记录的id
     */
    @Override
    public Long insert(ConsumerCreditsLogDO consumerCreditsLogDO) {
        // The id is read from the record after the insert, so the statement must set it there;
        // otherwise null is returned.
        insert("insert", consumerCreditsLogDO);
        return consumerCreditsLogDO.getId();
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CONSUMER_CRECORD;
    }
}
