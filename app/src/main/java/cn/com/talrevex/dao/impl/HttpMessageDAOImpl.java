package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Each row carries its next try time: insert sets it to now + offset seconds, updateNextTime to
 * now + nextSecond; updateNumber sets the count of its re-sends. findNeedRetry reads the due rows
 * of one bizType, earliest first.
 */
@Repository
public class HttpMessageDAOImpl extends BaseDAO implements HttpMessageDAO {

    @Override
    public HttpMessageDO find(Long id) {
        return selectOne("find", id);
    }

    @Override
    public void insert(HttpMessageDO record) {
        insert("insert", record);
    }

    @Override
    public int updateNextTime(long id, int nextSecond) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("nextSecond", nextSecond);
        return update("updateNextTime", params);
    }

    @Override
    public int updateNumber(long id, int number) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("number", number);
        return update("updateNumber", params);
    }

    @Override
    public int delete(long id) {
        return update("delete", id);
    }

    @Override
    public List<HttpMessageDO> findNeedRetry(String bizType, int limit) {
        Map<String, Object> params = new HashMap<>();
        params.put("bizType", bizType);
        params.put("limit", limit);
        return selectList("findNeedRetry", params);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.DEVELOPER_APP;
    }
}
