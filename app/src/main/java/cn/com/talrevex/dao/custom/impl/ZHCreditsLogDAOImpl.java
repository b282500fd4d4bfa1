/*
 * Reads and writes the partner credits request log in the CREDITS schema, and builds fresh request
 * numbers. A request row is inserted, then found again by its requestSn or by order number and
 * type. Its status is then moved by id and the partner's response is stored against it.
 * generateNewRequestSn builds a number without touching the database.
 */
package cn.com.talrevex.dao.custom.impl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.dao.custom.ZHCreditsLogDAO;
import cn.com.talrevex.domain.ZHCreditsLogDO;
import cn.com.talrevex.enums.zhcreditslog.LogStatusEnum;
import cn.com.talrevex.enums.zhcreditslog.LogTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * 合作方定制积分的请求记录（扣积分、加积分、回滚），按请求号或订单号加类型查找
 */
@Repository
public class ZHCreditsLogDAOImpl extends BaseDAO implements ZHCreditsLogDAO {

    @Override
    public ZHCreditsLogDO findByRequestSn(String requestSn) {
        return selectOne("findByRequestSn", requestSn);
    }

    @Override
    public Long insert(ZHCreditsLogDO log) {
        // The id is read back from the log object after the insert, so the statement must set it
        // there; otherwise null is returned.
        insert("insert", log);
        return log.getId();
    }

    /**
     * 同一订单号同一类型有多条记录时取最新的一条
     */
    @Override
    public ZHCreditsLogDO findByOrderNumAndLogType(String orderNum, LogTypeEnum logType) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderNum", orderNum);
        // The enum is passed by its getType value, so a null logType throws NullPointerException
        // here.
        params.put("logType", logType.getType());
        return selectOne("findByOrderNumAndLogType", params);
    }

    @Override
    public boolean updateLogStatus(Long id, LogStatusEnum oldStatus, LogStatusEnum newStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("oldStatus", oldStatus.getCode());
        params.put("newStatus", newStatus.getCode());
        // Both the old and the new status codes go to the statement. Success means exactly one
        // changed row, so 0 rows or more than 1 both return false.
        return update("updateLogStatus", params) == 1;
    }

    @Override
    public boolean updateResponseInfo(Long id, String responseInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("responseInfo", responseInfo);
        // The same exactly-one-row rule applies: no matching id gives false.
        return update("updateResponseInfo", params) == 1;
    }

    /**
     * 新请求号：给定的前缀后接毫秒时间和6位随机数
     */
    @Override
    public String generateNewRequestSn(String requestSn) throws BizException {
        // isBlank rejects null, empty and whitespace-only prefixes before any number is built.
        if (StringUtils.isBlank(requestSn)) {
            throw new BizException("请求号前缀为空");
        }
        // For example, prefix "ABC" at 1700000000000 ms with random digits 042317 gives
        // "ABC1700000000000042317". The random part may start with 0 and always has 6 digits.
        return requestSn + System.currentTimeMillis() + RandomStringUtils.randomNumeric(6);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
