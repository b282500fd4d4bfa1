/*
 * Holds one email message (recipients, title and content). decode turns a queue body into an
 * instance, and the bean accessors let the JSON mapper fill the fields.
 */
package cn.com.talrevex.api.bo.mq;

import cn.com.talrevex.tool.JsonTool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 邮件消息
 */
public class EmailMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 收件人，多个以英文逗号分隔 */
    private String email;
    private String title;
    private String content;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static EmailMsg decode(byte[] body) {
        // A null body returns null without calling the JSON mapper. Any other body is read as
        // UTF-8 text before parsing.
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), EmailMsg.class);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
