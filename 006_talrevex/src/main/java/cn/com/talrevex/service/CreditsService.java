/*
 * Contract for processing a credits deduction message and for notifying a developer from a queued
 * notify message.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.biz.tool.talrevex.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;

public interface CreditsService {
    void subCredits(SubCreditsMsgDto msgDto);

    void notifyDeveloper(NotifyDeveloperMsg notifyDeveloperMsg);
}
