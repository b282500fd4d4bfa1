/*
 * Stores and reads queued HTTP message rows: insert, find, delete, set the count or the next time,
 * and list up to a limit of rows due for retry for one business type.
 */
package cn.com.talrevex.dao;

import cn.com.talrevex.domain.HttpMessageDO;

import java.util.List;

public interface HttpMessageDAO {

    HttpMessageDO find(Long id);

    void insert(HttpMessageDO record);

    int updateNextTime(long id, int nextSecond);

    int updateNumber(long id, int number);

    int delete(long id);

    List<HttpMessageDO> findNeedRetry(String bizType, int limit);
}
