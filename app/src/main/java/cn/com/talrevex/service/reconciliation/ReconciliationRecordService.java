/*
 * Declares the operations on reconciliation record DTOs: saveOrUpdate returns a record DTO, update
 * returns an integer paired with a boolean, and updateMallOrderStatus returns an integer.
 */
package cn.com.talrevex.service.reconciliation;

import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import org.apache.commons.lang3.tuple.Pair;

public interface ReconciliationRecordService {

    ReconciliationRecordDto saveOrUpdate(ReconciliationRecordDto reconciliationRecordDto);

    Pair<Integer,Boolean> update(ReconciliationRecordDto reconciliationRecordDto);

    Integer updateMallOrderStatus(ReconciliationRecordDto reconciliationRecordDto);
}
