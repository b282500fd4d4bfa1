package cn.com.talrevex.thirdparty.api.rcb;

import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

/**
 * 积分对账（RPC）
 */
public interface RemoteReconcileService {

    /**
     * 普兑通知
     */
    void mallExchangeNotify(ReconciliationRecordDto reconciliationRecordDto);

    /**
     * 更新对账普兑状态
     */
    Integer updateMallOrderStatus(ReconciliationRecordDto reconciliationRecordDto);
}
