package cn.com.talrevex.dao.custom;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.domain.ZHCreditsLogDO;
import cn.com.talrevex.enums.zhcreditslog.LogStatusEnum;
import cn.com.talrevex.enums.zhcreditslog.LogTypeEnum;

/**
 * Credit request logs. Status changes are conditional on the old status, and new request serial
 * numbers are derived from an existing one.
 */
public interface ZHCreditsLogDAO {

    /**
     * Looks up by request serial number. A regenerated serial starts from the old one, so each
     * attempt can be found by its own serial.
     */
    ZHCreditsLogDO findByRequestSn(String requestSn);
    /**
     * 新增
     * @param log 日志
     */
    Long insert(ZHCreditsLogDO log);

    /**
     * 根据订单号 和 日志类型获取响应信息
     * @param orderNum orderNum
     * @return 日志DO
     */
    ZHCreditsLogDO findByOrderNumAndLogType(String orderNum, LogTypeEnum logType);

    /**
     * 更新log 状态
     * @param id logId log主键Id
     * @param oldStatus logStatusEnum 要更新之前的状态
     * @param newStatus logStatusEnum 要更新的状态
     * @return true / false
     */
    boolean updateLogStatus(Long id, LogStatusEnum oldStatus, LogStatusEnum newStatus);

    /**
     * 更新log的保存的积分请求的响应信息
     * @param id logId log主键Id
     * @param responseInfo responseInfo 要更新的响应信息
     * @return true / false
     */
    boolean updateResponseInfo(Long id, String responseInfo);

    /**
     * 生成新的RequestSn
     * @param requestSn 要生成的hash前面的requestSn
     * @throws BizException
     */
    String generateNewRequestSn(String requestSn) throws BizException;
}
