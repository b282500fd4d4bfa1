/*
 * Persistence contract for rollback credit log records: inserts return a Long, updates write a
 * record back, and lookups go by app id and order number.
 */
package cn.com.talrevex.dao.custom;

import cn.com.talrevex.domain.IcbcElifeRollbackCreditLogDO;

public interface IcbcElifeRollbackCreditLogDAO {
    Long insert(IcbcElifeRollbackCreditLogDO record);

    void update(IcbcElifeRollbackCreditLogDO record);

    /**
     * appId is a primitive long here, so a caller cannot pass null for it.
     */
    IcbcElifeRollbackCreditLogDO select(long appId, String orderNum);
}
