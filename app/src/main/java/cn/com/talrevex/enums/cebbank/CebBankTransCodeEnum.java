/*
 * Maps each transaction type to a code string and a description. The codes run from JY01 to JY04,
 * one code per constant.
 */
package cn.com.talrevex.enums.cebbank;

public enum CebBankTransCodeEnum {
    /**
     * 扣积分
     */
    SUB_CREDITS("JY01", "扣积分"),
    /**
     * 加积分
     */
    ADD_CREDITS("JY02", "加积分"),

    /**
     * 通知
     */
    NOTIFY("JY03", "通知"),

    /**
     * 实物兑换
     */
    OBJECT_EXCHANGE("JY04","实物兑换")
    ;


    /**
     * For example, ADD_CREDITS.getCode() returns "JY02". No reverse lookup exists here, so mapping
     * a received code to a constant means scanning values().
     */
    private String code;
    private String desc;

    CebBankTransCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
