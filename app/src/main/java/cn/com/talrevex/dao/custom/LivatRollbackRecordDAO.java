/*
 * Stores rollback records: inserts return a Long, lookups use the external order number alone, and
 * updates go by record id.
 */
package cn.com.talrevex.dao.custom;

import cn.com.talrevex.domain.LivatRollbackRecordDO;

public interface LivatRollbackRecordDAO {
    Long insert(LivatRollbackRecordDO record);

    LivatRollbackRecordDO selectByOrderNum(String extOrderNum);

    void  updateById(LivatRollbackRecordDO record);
}
