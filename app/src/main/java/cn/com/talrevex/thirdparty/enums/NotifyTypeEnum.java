/*
 * Pairs each notify type with an integer code and a label; getByCode finds a constant by a linear
 * scan, and only code 1 is defined.
 */
package cn.com.talrevex.thirdparty.enums;

/**
 * 通知开发者的类型
 */
public enum NotifyTypeEnum {
    NOTIFY_RESULT(1, "购买结果通知");

    private final Integer code;
    private final String description;

    NotifyTypeEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * 未知 code 返回 null
     */
    public static NotifyTypeEnum getByCode(Integer code) {
        for (NotifyTypeEnum type : values()) {
            // Called on the constant's code, so a null argument simply fails to match and yields
            // null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
