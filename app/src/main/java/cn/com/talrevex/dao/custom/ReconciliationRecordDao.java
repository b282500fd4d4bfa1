/*
 * Stores reconciliation records. A record is inserted, or updated with an int result. Lookups
 * filter by user, app, order number and a time window.
 */
package cn.com.talrevex.dao.custom;

import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import java.util.List;

public interface ReconciliationRecordDao {

    public Long insert(ReconciliationRecordDto reconciliationRecordDto);

    public int update(ReconciliationRecordDto reconciliationRecordDto);

    /**
     * beginTime and endTime are passed as Strings, not dates, and limit is a boxed Integer that
     * may be null.
     */
    public List<ReconciliationRecordDto> findByUidOrderNum(String uid, Long appId, String orderNum, Integer limit, String beginTime, String endTime);

}
