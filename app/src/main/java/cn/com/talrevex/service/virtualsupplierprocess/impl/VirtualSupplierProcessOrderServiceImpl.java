/*
 * Passes calls to the processing-order log DAO unchanged, except initSave, which resets two fields
 * first. countNeedRepeatQuery and selectNeedRepeatQueryList let a caller page through one app's
 * rows, then updateById or deleteById act on each.
 */
package cn.com.talrevex.service.virtualsupplierprocess.impl;

import cn.com.talrevex.dao.custom.VirtualSupplierProcessingOrderLogDao;
import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;
import cn.com.talrevex.service.virtualsupplierprocess.VirtualSupplierProcessOrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 供应商处理中订单的记录，供定时任务重复查询
 */
@Service
public class VirtualSupplierProcessOrderServiceImpl implements VirtualSupplierProcessOrderService {

    @Autowired
    private VirtualSupplierProcessingOrderLogDao virtualSupplierProcessingOrderLogDao;

    /**
     * 新记录从未查询、处理中开始
     */
    @Override
    public void initSave(VirtualSupplierProcessingOrderLogEntity entity) {
        // Overwrites whatever the caller set: the query count becomes 0 and the status becomes 0,
        // whatever the entity held before.
        entity.setHasQueryTimes(0);
        entity.setProcessStatus(0);
        virtualSupplierProcessingOrderLogDao.save(entity);
    }

    /**
     * Removes by the app and order pair rather than by id.
     */
    @Override
    public void deleteByAppIdOrderId(Long appId, Long orderId) {
        virtualSupplierProcessingOrderLogDao.deleteByAppIdOrderId(appId, orderId);
    }

    @Override
    public void updateById(VirtualSupplierProcessingOrderLogEntity entity) {
        virtualSupplierProcessingOrderLogDao.updateById(entity);
    }

    @Override
    public void deleteById(Long id) {
        virtualSupplierProcessingOrderLogDao.deleteById(id);
    }

    @Override
    public List<VirtualSupplierProcessingOrderLogEntity> selectNeedRepeatQueryList(Long appId, int offset, int limit) {
        return virtualSupplierProcessingOrderLogDao.selectNeedRepeatQueryList(appId, offset, limit);
    }

    @Override
    public Integer countNeedRepeatQuery(Long appId) {
        return virtualSupplierProcessingOrderLogDao.countNeedRepeatQuery(appId);
    }

    @Override
    public VirtualSupplierProcessingOrderLogEntity getById(Long id) {
        return virtualSupplierProcessingOrderLogDao.getById(id);
    }
}
