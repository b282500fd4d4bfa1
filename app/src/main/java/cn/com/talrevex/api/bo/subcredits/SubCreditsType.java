/*
 * Three deduction kinds. Each maps to a fixed lowercase string that is kept separate from the
 * constant name.
 */
package cn.com.talrevex.api.bo.subcredits;

/**
 * 扣积分的业务类型，msg 即积分日志和对账记录里的 relationType
 */
public enum SubCreditsType {
    EXCHANGE("exchange"),
    ACTIVITY("activity"),
    GAME("game");

    private final String msg;

    SubCreditsType(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
