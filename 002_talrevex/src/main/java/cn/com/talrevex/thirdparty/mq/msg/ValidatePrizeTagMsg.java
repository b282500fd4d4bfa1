package cn.com.talrevex.thirdparty.mq.msg;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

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
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return JSON.parseObject(body, ValidatePrizeTagMsg.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }
}
