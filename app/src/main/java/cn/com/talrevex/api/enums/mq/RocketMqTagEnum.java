/*
 * Maps each message kind to the tag string it is sent with. Only one kind is defined.
 */
package cn.com.talrevex.api.enums.mq;

/**
 * RocketMQ 消息的 tag
 */
public enum RocketMqTagEnum {
    /** 钉钉群文本消息 */
    THIRDPARTY_DING_TEXT_MSG("thirdparty_ding_text_msg");

    private final String tag;

    RocketMqTagEnum(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
