/*
 * Keeps the log of supplier orders still being processed, in the CREDITS schema. Rows are written
 * with save, read and changed by id, and removed either by id or by app and order.
 * countNeedRepeatQuery and selectNeedRepeatQueryList together let a caller page through one app's
 * rows. Each method hands a single named statement to BaseDAO, and multi-argument calls wrap their
 * arguments in a map.
 */
package cn.com.talrevex.dao.custom.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.custom.VirtualSupplierProcessingOrderLogDao;
import cn.com.talrevex.domain.VirtualSupplierProcessingOrderLogEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 供应商处理中订单日志，processStatus 0 为处理中（待重复查询）
 */
@Repository
public class VirtualSupplierProcessingOrderLogDaoImpl extends BaseDAO implements VirtualSupplierProcessingOrderLogDao {

    @Override
    public int save(VirtualSupplierProcessingOrderLogEntity entity) {
        return insert("save", entity);
    }

    @Override
    public int deleteById(Long id) {
        // Goes through update rather than a delete call, like deleteByAppIdOrderId, and returns
        // the int that update gives back.
        return update("deleteById", id);
    }

    @Override
    public int updateById(VirtualSupplierProcessingOrderLogEntity entity) {
        return update("updateById", entity);
    }

    @Override
    public VirtualSupplierProcessingOrderLogEntity getById(Long id) {
        return selectOne("getById", id);
    }

    @Override
    public int deleteByAppIdOrderId(Long appId, Long orderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("orderId", orderId);
        return update("deleteByAppIdOrderId", params);
    }

    @Override
    public List<VirtualSupplierProcessingOrderLogEntity> selectNeedRepeatQueryList(Long appId, int offset, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        // offset and pageSize reach the statement unchanged, with no page-number conversion done
        // here. A caller paging by 20 therefore passes offsets 0, 20, 40 and so on.
        params.put("offset", offset);
        params.put("pageSize", pageSize);
        return selectList("selectNeedRepeatQueryList", params);
    }

    @Override
    public Integer countNeedRepeatQuery(Long appId) {
        // The count comes back as an Integer. With pageSize 20, a count of 45 means fetching at
        // offsets 0, 20 and 40.
        return selectOne("countNeedRepeatQuery", appId);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
