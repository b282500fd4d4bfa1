/*
 * Adds no members, so values are read with JSONObject's keyed getters such as getString.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 中行任务查询结果中的一条任务；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class BocTaskDto extends JSONObject {
    private static final long serialVersionUID = 1L;
}
