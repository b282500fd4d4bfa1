/*
 * Persists credit-deduction rollback records in the CREDITS schema through BaseDAO, with one
 * mapped statement per method. A record must be inserted before selectByOrderNum or updateById can
 * reach it.
 */
package cn.com.talrevex.dao.custom.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.custom.LivatRollbackRecordDAO;
import cn.com.talrevex.domain.LivatRollbackRecordDO;

import org.springframework.stereotype.Repository;

/**
 * livat扣积分的回滚记录：扣积分成功时写入，订单失败回滚时按订单号取出并更新状态
 */
@Repository
public class LivatRollbackRecordDAOImpl extends BaseDAO implements LivatRollbackRecordDAO {

    @Override
    public Long insert(LivatRollbackRecordDO record) {
        // The new id is read from the record itself, so the insert statement must write the
        // generated key back onto it. If the statement does not, null is returned.
        insert("insert", record);
        return record.getId();
    }

    /**
     * 同一订单号有多条记录时取最新的一条
     */
    @Override
    public LivatRollbackRecordDO selectByOrderNum(String extOrderNum) {
        return selectOne("selectByOrderNum", extOrderNum);
    }

    /**
     * 只更新不为空的字段
     */
    @Override
    public void updateById(LivatRollbackRecordDO record) {
        update("updateById", record);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
