/*
 * Declares notification operations: sending one queued notification, computing its next retry
 * time, a periodic scan, and accepting a notification delivered by the message queue.
 */
package cn.com.talrevex.notifycenter.service;

import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.NotifyQueueDto;

import java.util.Date;

/**
 * 通知类service
 */
public interface NotifyService {

    /**
     * 通知
     */
    void notify(NotifyQueueDO queue, String notifyFrom);

    Date getNextTime(NotifyQueueDO notifyQueue);

    /**
     * 通知定时
     */
    void scan();

    /**
     * mq 通知
     * @param notifyQueue 通知dto
     */
    void notifyFromMq(NotifyQueueDto notifyQueue);

}
