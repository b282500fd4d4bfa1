/*
 * Codes 1 and 2 are the only values and there is no reverse lookup, so callers compare against
 * getCode().
 */
package cn.com.talrevex.thirdparty.enums.reconciliation;

/**
 * 对账记录里开发者接口的响应结果；未收到响应时为空
 */
public enum ReconciliationRespStatusEnum {
    /** 成功 */
    SUCCESS(1),
    /** 失败 */
    FAIL(2);

    private final Integer code;

    ReconciliationRespStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
