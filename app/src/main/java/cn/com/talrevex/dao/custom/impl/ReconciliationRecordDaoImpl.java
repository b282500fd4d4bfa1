/*
 * Writes, updates and searches credits reconciliation records in the CREDITS schema through
 * BaseDAO. insert and findByUidOrderNum pass a map keyed by name, while update passes the DTO
 * itself, so each statement must use the matching keys.
 */
package cn.com.talrevex.dao.custom.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.custom.ReconciliationRecordDao;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 积分对账记录，一条记录由 appId + orderNum + logType 确定
 */
@Repository
public class ReconciliationRecordDaoImpl extends BaseDAO implements ReconciliationRecordDao {

    @Override
    public Long insert(ReconciliationRecordDto reconciliationRecordDto) {
        Map<String, Object> params = new HashMap<>();
        // The DTO sits under the key "dto", so the insert statement reads its fields through that
        // key. The generated key comes back into this same map under "id".
        params.put("dto", reconciliationRecordDto);
        super.insert("insert", params);
        // If the statement puts no "id" into the map, get returns null and this line throws
        // NullPointerException. Casting to Number accepts either an Integer or a Long key.
        return ((Number) params.get("id")).longValue();
    }

    @Override
    public int update(ReconciliationRecordDto reconciliationRecordDto) {
        return super.update("update", reconciliationRecordDto);
    }

    @Override
    public List<ReconciliationRecordDto> findByUidOrderNum(String uid, Long appId, String orderNum, Integer limit, String beginTime, String endTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("appId", appId);
        params.put("orderNum", orderNum);
        // Null arguments are still put into the map, which leaves it to the statement how an
        // absent filter is treated.
        params.put("limit", limit);
        params.put("beginTime", beginTime);
        params.put("endTime", endTime);
        return super.selectList("findByUidOrderNum", params);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
