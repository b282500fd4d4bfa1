/*
 * Persistence contract for notification queue rows: fetching due rows, finishing them, and
 * rescheduling with a try count and next time.
 */
package cn.com.talrevex.notifycenter.dao;

import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;

import java.util.Date;
import java.util.List;

public interface NotifyQueueDAO {
    List<NotifyQueueDO> findNeedNotifyList();

    NotifyQueueDO find(Long id);

    void finish(Long id);

    public int updateNextTime(Long id, int times, Date nextNotifyTime);

    void insert(NotifyQueueDO notifyQueue);
}
