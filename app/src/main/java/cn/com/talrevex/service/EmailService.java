/*
 * Sends an email built from one EmailMsg message.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.api.bo.mq.EmailMsg;

public interface EmailService {

    /**
     * 开发者通知出错 需要发送邮件提醒
     */
    void sendEmail(EmailMsg msg);
}
