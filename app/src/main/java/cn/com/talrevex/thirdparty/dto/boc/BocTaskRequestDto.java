/*
 * Adds no members; callers fill it with JSONObject.put, and any key is accepted.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 中行任务查询的一条查询条件；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class BocTaskRequestDto extends JSONObject {
    private static final long serialVersionUID = 1L;
}
