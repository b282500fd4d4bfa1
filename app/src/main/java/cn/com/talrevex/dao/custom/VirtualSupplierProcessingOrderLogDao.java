/*
 * Maintains log rows for virtual-supplier orders that are still being processed. Rows are saved,
 * read, updated and deleted by id, and can also be deleted by their app and order pair. Per app,
 * the rows that need another query can be counted and read page by page.
 */
package cn.com.talrevex.dao.custom;

import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;

import java.util.List;

public interface VirtualSupplierProcessingOrderLogDao {

    public int save(VirtualSupplierProcessingOrderLogEntity virtualSupplierProcessingOrderLogEntity);

    public int deleteById(Long id);

    public int updateById(VirtualSupplierProcessingOrderLogEntity virtualSupplierProcessingOrderLogEntity);

    public VirtualSupplierProcessingOrderLogEntity getById(Long id);

    /**
     * Removal by the app and order pair rather than by row id, matching the appId and orderId
     * fields of the entity.
     */
    public int deleteByAppIdOrderId(Long appId, Long OrderId);

    /**
     * offset and pageSize together page through the app's rows still in process, by id.
     */
    public List<VirtualSupplierProcessingOrderLogEntity> selectNeedRepeatQueryList(Long appId, int offset, int pageSize);

    /**
     * 统计需要重复查询的订单日志数量
     **/
    public Integer countNeedRepeatQuery(Long appId);
}
