/*
 * Reads code via getLong and success via getBoolean from the raw map; either yields null when its
 * key is missing.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 中行立减金接口的返回；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class UseWxCardDto extends JSONObject {
    private static final long serialVersionUID = 1L;

    public Long getCode() {
        return getLong("code");
    }

    public Boolean getSuccess() {
        return getBoolean("success");
    }
}
