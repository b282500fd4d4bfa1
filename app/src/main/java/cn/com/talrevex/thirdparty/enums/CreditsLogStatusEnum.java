/*
 * Defines a single constant with code 1 and no reverse lookup.
 */
package cn.com.talrevex.thirdparty.enums;

/**
 * 用户积分日志的状态
 */
public enum CreditsLogStatusEnum {
    /** 成功 */
    SUCCESS(1);

    private final Integer code;

    CreditsLogStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
