/*
 * Inserts a message uniqueness-check record; it declares no read or delete.
 */
package cn.com.talrevex.dao;

import cn.com.talrevex.domain.MessageUniqueCheckDO;

public interface MessageUniqueCheckDAO {

    void insert(MessageUniqueCheckDO uniqueDO);

}
