/*
 * Contract for sending one email described by a queued email message.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.biz.tool.talrevex.mq.EmailMsg;

public interface EmailService {

    void sendEmail(EmailMsg msg);
}
