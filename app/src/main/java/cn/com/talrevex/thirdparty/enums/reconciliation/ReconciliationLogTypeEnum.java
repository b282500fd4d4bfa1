/*
 * Codes here run opposite to CreditsLogChangeTypeEnum: 1 is subtract and 2 is add, so a code
 * cannot be passed between the two enums unchanged.
 */
package cn.com.talrevex.thirdparty.enums.reconciliation;

/**
 * 对账记录的类型
 */
public enum ReconciliationLogTypeEnum {
    /** 扣积分 */
    SUB_CREDITS(1),
    /** 加积分 */
    ADD_CREDITS(2);

    private final Integer code;

    ReconciliationLogTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
