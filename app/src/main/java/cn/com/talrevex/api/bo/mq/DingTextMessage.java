package cn.com.talrevex.api.bo.mq;

import cn.com.talrevex.tool.JsonTool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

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
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), DingTextMessage.class);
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
