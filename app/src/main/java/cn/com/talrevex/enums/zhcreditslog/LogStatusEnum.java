package cn.com.talrevex.enums.zhcreditslog;

/**
 * Status of a partner credits request; the code is what the log row stores.
 */
public enum LogStatusEnum {
    CREATED(0, "已创建");

    private Integer code;
    private String desc;

    LogStatusEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
