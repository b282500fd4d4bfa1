/*
 * getName returns the JSON key string, which differs from the built-in name() of the constant.
 */
package cn.com.talrevex.thirdparty.enums;

/**
 * 延时消息在消息体 JSON 中的配置项
 */
public enum DelayMsgConfigNameEnum {
    /** RocketMQ 延时级别 */
    DELAY_LEVEL("delayLevel");

    private final String name;

    DelayMsgConfigNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
