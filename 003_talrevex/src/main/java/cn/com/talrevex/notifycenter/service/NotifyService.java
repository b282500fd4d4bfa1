/*
 * Contract for sending a queued notification, computing its retry time and scanning for due rows.
 */
package cn.com.talrevex.notifycenter.service;

import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;

import java.util.Date;

public interface NotifyService {

    void notify(NotifyQueueDO notifyQueue);

    Date getNextTime(NotifyQueueDO notifyQueue);

    void scan();
}
