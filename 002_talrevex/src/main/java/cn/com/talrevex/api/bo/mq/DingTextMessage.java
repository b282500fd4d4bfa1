package cn.com.talrevex.api.bo.mq;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 钉钉群文本消息
 */
public class DingTextMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 钉钉群机器人 access token */
    private String dingToken;
    private String content;
    private boolean toAtAll;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static DingTextMessage decode(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return JSON.parseObject(body, DingTextMessage.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getDingToken() {
        return dingToken;
    }

    public void setDingToken(String dingToken) {
        this.dingToken = dingToken;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getToAtAll() {
        return toAtAll;
    }

    public void setToAtAll(boolean toAtAll) {
        this.toAtAll = toAtAll;
    }
}
