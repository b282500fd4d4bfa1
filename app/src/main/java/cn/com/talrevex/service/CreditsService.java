/*
 * Declares credit operations, each taking one message object: subtracting credits, adding credits,
 * notifying the developer of an order status, handling a virtual exchange, and sending a delayed
 * notification for a queued notify record.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;

public interface CreditsService {
    // 扣积分
    void subCredits(SubCreditsMsgDto dto);

    // 加积分
    void addCredits(AddCreditsMsgDto dto);

    // 通知商家订单状态
    void notifyDeveloper(NotifyDeveloperMsg dto) ;

    void virtualExchange(VirtualMsgDto dto);

    void delayMsgNotify(NotifyQueueDO queue);

}
