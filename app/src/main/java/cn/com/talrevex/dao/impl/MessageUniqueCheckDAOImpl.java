/*
 * Inserts a MessageUniqueCheckDO into the CREDITS schema through BaseDAO's session.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.MessageUniqueCheckDAO;
import cn.com.talrevex.domain.MessageUniqueCheckDO;

import org.springframework.stereotype.Repository;

@Repository("messageUniqueCheckDAO")
public class MessageUniqueCheckDAOImpl extends BaseDAO implements
		MessageUniqueCheckDAO {

	@Override
	public void insert(MessageUniqueCheckDO uniqueDO) {
		// The statement id is qualified by getStamentNameSpace, and database errors propagate to
		// the caller.
		getSqlSession().insert(getStamentNameSpace("insert"), uniqueDO);
	}

	@Override
	protected DatabaseSchema chooseSchema() {
		return DatabaseSchema.CREDITS;
	}

}
