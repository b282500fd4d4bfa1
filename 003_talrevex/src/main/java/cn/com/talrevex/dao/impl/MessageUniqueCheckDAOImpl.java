/*
 * Inserts a uniqueness-check record through BaseDAO's SQL session, under the statement id that
 * getStamentNameSpace builds from "insert".
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.MessageUniqueCheckDAO;
import cn.com.talrevex.domain.MessageUniqueCheckDO;

import org.springframework.stereotype.Repository;

@Repository("messageUniqueCheckDAO")
public class MessageUniqueCheckDAOImpl extends BaseDAO implements MessageUniqueCheckDAO {

    @Override
    public void insert(MessageUniqueCheckDO uniqueDO){
        getSqlSession().insert(getStamentNameSpace("insert"),uniqueDO);
    }

}
