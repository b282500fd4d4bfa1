/*
 * Builds one plain-text mail from an EmailMsg and hands it to the injected JavaMailSender; the
 * receiver field may hold several addresses separated by commas.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.mq.EmailMsg;
import cn.com.talrevex.service.EmailService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * 邮件提醒：经 spring.mail.* 的 SMTP 服务发出，发件人为 spring.mail.username。发送失败时异常抛给调用方（消息稍后重投）。
 */
@Service
public class EmailServiceImpl implements EmailService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${spring.mail.username}")
    private String from;

    @Override
    public void sendEmail(EmailMsg msg) {
        // A null message or a blank receiver returns here without sending or throwing, so the only
        // trace is the warning.
        if (msg == null || StringUtils.isBlank(msg.getEmail())) {
            LOGGER.warn("email message without receiver");
            return;
        }
        SimpleMailMessage mail = new SimpleMailMessage();
        mail.setFrom(from);
        mail.setTo(msg.getEmail().trim().split("\\s*,\\s*"));
        mail.setSubject(msg.getTitle());
        mail.setText(msg.getContent());
        mailSender.send(mail);
    }
}
