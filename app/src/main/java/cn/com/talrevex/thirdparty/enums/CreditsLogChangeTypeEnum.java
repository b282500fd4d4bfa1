/*
 * Maps the two change directions to codes 1 and 2; nothing maps a code back to a constant.
 */
package cn.com.talrevex.thirdparty.enums;

/**
 * 用户积分日志的变更方向
 */
public enum CreditsLogChangeTypeEnum {
    /** 加积分 */
    ADD(1),
    /** 扣积分 */
    SUB(2);

    private final Integer code;

    CreditsLogChangeTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
