/*
 * Exposes the reconciliation remote interface as a REST controller. Each method logs the incoming
 * DTO as JSON and delegates it. The exchange notification goes to ReconciliationBizService, and
 * the status update goes to ReconciliationRecordService.
 */
package cn.com.talrevex.remoteimpl;

import cn.com.talrevex.biz.credits.ReconciliationBizService;
import cn.com.talrevex.service.reconciliation.ReconciliationRecordService;
import cn.com.talrevex.thirdparty.api.rcb.RemoteReconcileService;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import com.alibaba.fastjson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对账远程服务
 *
 */

@RestController
public class RemoteReconcileServiceImpl implements RemoteReconcileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteReconcileServiceImpl.class);

    @Autowired
    private ReconciliationBizService reconciliationService;

    @Autowired
    private ReconciliationRecordService reconciliationRecordService;

    /**
     * 普兑通知
     * */
    @Override
    public void mallExchangeNotify(ReconciliationRecordDto reconciliationRecordDto) {
        LOGGER.info("对账普兑通知，reconciliationRecordDto:{}", JSON.toJSON(reconciliationRecordDto));
        // Nothing is checked here; any validation lives in the biz service.
        reconciliationService.mallExchangeNotify(reconciliationRecordDto);
    }

    /**
     * 更新对账普兑状态
     * */
    @Override
    public Integer updateMallOrderStatus(ReconciliationRecordDto reconciliationRecordDto) {
        LOGGER.info("更新对账普兑状态，reconciliationRecordDto:{}", JSON.toJSON(reconciliationRecordDto));
        // The Integer from the record service is returned unchanged to the remote caller.
        return reconciliationRecordService.updateMallOrderStatus(reconciliationRecordDto);
    }



}
