/*
 * Counts records for a developer id in the DEVELOPER_APP schema. It runs the countByDeveloperId
 * statement through BaseDAO.selectOne and returns the Long that statement yields.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.SaasDevFreeDAO;

import org.springframework.stereotype.Repository;

@Repository
public class SaasDevFreeDAOImpl extends BaseDAO implements SaasDevFreeDAO {

    @Override
    public Long countByDeveloperId(Long developerId) {
        return super.selectOne("countByDeveloperId", developerId);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.DEVELOPER_APP;
    }
}
