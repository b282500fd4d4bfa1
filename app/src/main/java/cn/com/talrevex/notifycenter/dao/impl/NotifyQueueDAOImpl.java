package cn.com.talrevex.notifycenter.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * A row waits until finished; it is due once its next notify time has come (now, when inserted).
 */
@Repository
public class NotifyQueueDAOImpl extends BaseDAO implements NotifyQueueDAO {

    @Override
    public List<NotifyQueueDO> findNeedNotifyList() {
        return selectList("findNeedNotifyList", null);
    }

    @Override
    public NotifyQueueDO find(Long id) {
        return selectOne("find", id);
    }

    @Override
    public void finish(Long id) {
        update("finish", id);
    }

    @Override
    public int updateNextTime(Long id, int times, Date nextNotifyTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("times", times);
        params.put("nextNotifyTime", nextNotifyTime);
        return update("updateNextTime", params);
    }

    @Override
    public void insert(NotifyQueueDO notifyQueue) {
        // the object stays as its row is: a failed notice reads its creation time
        if (notifyQueue.getGmtCreate() == null) {
            notifyQueue.setGmtCreate(new Date());
        }
        insert("insert", notifyQueue);
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.DEVELOPER_APP;
    }
}
