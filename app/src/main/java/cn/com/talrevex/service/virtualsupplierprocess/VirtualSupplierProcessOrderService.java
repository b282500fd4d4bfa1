/*
 * Declares the storage operations on processing-order log records that the repeat-query job relies
 * on: counting and paging records per appId that need another query, reading one by id, partial
 * updates by id and deletion.
 */
package cn.com.talrevex.service.virtualsupplierprocess;

import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;

import java.util.List;

public interface VirtualSupplierProcessOrderService {
    void initSave(VirtualSupplierProcessingOrderLogEntity entity);

    void deleteByAppIdOrderId(Long appId, Long orderId);

    void updateById(VirtualSupplierProcessingOrderLogEntity entity);

    void deleteById(Long id);

    List<VirtualSupplierProcessingOrderLogEntity> selectNeedRepeatQueryList(Long appId, int offset, int limit);

    Integer countNeedRepeatQuery(Long appId);

    VirtualSupplierProcessingOrderLogEntity getById(Long id);
}
