/*
 * Stores batch payout log rows in the CREDITS schema through the shared SQL session. Insert and
 * update each run the statement of the same name in this DAO's statement namespace, passing the
 * log object as the parameter.
 */
package cn.com.talrevex.biz.alipay.dao.impl;

import cn.com.talrevex.biz.alipay.dao.AlipayBatchLogDAO;
import cn.com.talrevex.biz.alipay.domain.AlipayBatchLogDO;
import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;

import org.springframework.stereotype.Repository;

@Repository
public class AlipayBatchLogDAOImpl extends BaseDAO implements AlipayBatchLogDAO {

	@Override
	protected DatabaseSchema chooseSchema() {
		return DatabaseSchema.CREDITS;
	}

	@Override
	public void insert(AlipayBatchLogDO alipayBatchLogDO) {
		getSqlSession().insert(this.getStamentNameSpace("insert"),
				alipayBatchLogDO);
	}
	
	@Override
	public void update(AlipayBatchLogDO alipayBatchLogDO) {
		getSqlSession().update(this.getStamentNameSpace("update"),
				alipayBatchLogDO);
	}
}
