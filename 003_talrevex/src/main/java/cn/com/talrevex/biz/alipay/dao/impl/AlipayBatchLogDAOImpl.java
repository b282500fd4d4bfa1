/*
 * Persists batch log records through the SQL session from BaseDAO: insert and update each pass the
 * record to the statement that getStamentNameSpace resolves for "insert" or "update".
 */
package cn.com.talrevex.biz.alipay.dao.impl;

import cn.com.talrevex.biz.alipay.dao.AlipayBatchLogDAO;
import cn.com.talrevex.biz.alipay.domain.AlipayBatchLogDO;
import cn.com.talrevex.dao.BaseDAO;

import org.springframework.stereotype.Repository;

@Repository
public class AlipayBatchLogDAOImpl extends BaseDAO implements AlipayBatchLogDAO {
    @Override
    public void insert(AlipayBatchLogDO alipayBatchLogDO) {
        getSqlSession().insert(getStamentNameSpace("insert"),alipayBatchLogDO);
    }

    @Override
    public void update(AlipayBatchLogDO alipayBatchLogDO) {
        getSqlSession().update(getStamentNameSpace("update"),alipayBatchLogDO);
    }
}
