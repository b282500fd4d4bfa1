/*
 * Adds no members; the response is read through JSONObject's keyed getters.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import com.alibaba.fastjson.JSONObject;

/**
 * 汇丰资讯分页查询的返回；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class HsbcNewsPageDto extends JSONObject {
    private static final long serialVersionUID = 1L;
}
