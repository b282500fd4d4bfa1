package cn.com.talrevex.enums.zhcreditslog;

/**
 * Kind of a partner credits request; the type is what the log row stores.
 */
public enum LogTypeEnum {
    SUB_CREDITS(1, "扣积分"),
    ADD_CREDITS(2, "加积分"),
    ROLL_BACK_CREDITS(3, "回滚积分");

    private Integer type;
    private String desc;

    LogTypeEnum(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
