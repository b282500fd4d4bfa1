/*
 * Writes reconciliation records through the DAO. saveOrUpdate reads the order's existing rows to
 * choose between insert and update, while update and updateMallOrderStatus both call the DAO
 * update and differ only in the result they return.
 */
package cn.com.talrevex.service.reconciliation.impl;

import cn.com.talrevex.dao.custom.ReconciliationRecordDao;
import cn.com.talrevex.service.reconciliation.ReconciliationRecordService;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 积分对账记录：一个订单每种类型（扣/加积分）一条，请求时保存，响应后补上结果
 */
@Service
public class ReconciliationRecordServiceImpl implements ReconciliationRecordService {

    @Autowired
    private ReconciliationRecordDao reconciliationRecordDao;

    /**
     * 同一 appId、订单号、类型已有记录时更新它，否则新增
     */
    @Override
    public ReconciliationRecordDto saveOrUpdate(ReconciliationRecordDto reconciliationRecordDto) {
        // Filters by appId and order number only, so rows of every log type come back and the type
        // is matched in memory below.
        List<ReconciliationRecordDto> records = reconciliationRecordDao.findByUidOrderNum(null,
                reconciliationRecordDto.getAppId(), reconciliationRecordDto.getOrderNum(), null, null, null);
        // Objects.equals also counts two null log types as a match; an empty list gives false, so
        // the record is inserted.
        boolean exists = records.stream().anyMatch(r -> Objects.equals(r.getLogType(), reconciliationRecordDto.getLogType()));
        if (exists) {
            reconciliationRecordDao.update(reconciliationRecordDto);
        } else {
            reconciliationRecordDao.insert(reconciliationRecordDto);
        }
        return reconciliationRecordDto;
    }

    /**
     * @return 更新的条数，以及是否更新到了记录（记录还没保存时为 false，调用方会重试）
     */
    @Override
    public Pair<Integer, Boolean> update(ReconciliationRecordDto reconciliationRecordDto) {
        int count = reconciliationRecordDao.update(reconciliationRecordDto);
        // A count of 0 gives (0, false), and a count of 1 gives (1, true).
        return Pair.of(count, count > 0);
    }

    @Override
    public Integer updateMallOrderStatus(ReconciliationRecordDto reconciliationRecordDto) {
        // Returns the raw row count, which is 0 when nothing matched.
        return reconciliationRecordDao.update(reconciliationRecordDto);
    }
}
