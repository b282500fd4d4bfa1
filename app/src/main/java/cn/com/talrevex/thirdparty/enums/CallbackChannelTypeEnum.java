/*
 * One channel constant; getType gives its string, and no lookup maps a string back to a constant.
 */
package cn.com.talrevex.thirdparty.enums;

/**
 * 积分结果回调的消息通道，请求 params 的 callbackMessageType 取其 type
 */
public enum CallbackChannelTypeEnum {
    ROCKETMQ("rocketmq");

    private final String type;

    CallbackChannelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
