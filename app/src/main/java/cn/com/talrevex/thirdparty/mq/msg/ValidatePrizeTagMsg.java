package cn.com.talrevex.thirdparty.mq.msg;

import cn.com.talrevex.tool.JsonTool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 校验开发者奖品标记的消息
 */
public class ValidatePrizeTagMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long appId;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static ValidatePrizeTagMsg decode(byte[] body) {
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), ValidatePrizeTagMsg.class);
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }
}
