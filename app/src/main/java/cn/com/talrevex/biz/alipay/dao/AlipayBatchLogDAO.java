/*
 * Batch log storage used by AlipayBatchExecutor: insert starts a record, update rewrites it by id.
 */
package cn.com.talrevex.biz.alipay.dao;

import cn.com.talrevex.biz.alipay.domain.AlipayBatchLogDO;

public interface AlipayBatchLogDAO {
    public void insert(AlipayBatchLogDO alipayBatchLogDO);

    public void update(AlipayBatchLogDO alipayBatchLogDO);
}
