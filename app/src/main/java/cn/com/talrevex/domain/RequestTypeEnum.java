package cn.com.talrevex.domain;

/**
 * Kind of an outgoing request; HttpAsyncClientPool picks its client pool by it.
 */
public enum RequestTypeEnum {
    SUB_CREDITS(1, "扣积分"),
    ADD_CREDITS(2, "加积分"),
    VIRTUAL(3, "虚拟商品");

    /**
     * A primitive int, so callers may compare codes with ==.
     */
    private final int code;
    private final String desc;

    RequestTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
