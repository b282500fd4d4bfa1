/*
 * Two constants with lowercase string codes; nothing maps a code string back to a constant, so
 * callers compare with getCode().
 */
package cn.com.talrevex.thirdparty.enums.virtual;

/**
 * 直充虚拟商品的供应渠道，code 即供应商类型代码
 */
public enum VirtualItemChannelEnum {
    /** 哔哩哔哩 */
    BILIBILI("bilibili"),
    /** 华住 */
    HUAZHU("huazhu");

    private final String code;

    VirtualItemChannelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
