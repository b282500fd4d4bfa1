/*
 * Issues an ORDER_ID for an order number by inserting a row into the CREDITS schema and reading
 * its generated id. The same id can later be looked up again by order number.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.ThirdpartyRelationDAO;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The row's id is the ORDER_ID that goes with an ORDER_NUM.
 */
@Repository
public class ThirdpartyRelationDAOImpl extends BaseDAO implements ThirdpartyRelationDAO {

    @Override
    public Long save(String orderNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderNum", orderNum);
        insert("save", params);
        // The id comes back through the params map. If the statement puts no "id" there, this line
        // throws NullPointerException.
        return ((Number) params.get("id")).longValue();
    }

    @Override
    public Long findByOrderNum(String orderNum) {
        return selectOne("findByOrderNum", orderNum);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
