/*
 * Adds one typed read, getColumns, over the raw parameter map.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 汇丰资讯分页查询的参数；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class HsbcNewsPageParam extends JSONObject {
    private static final long serialVersionUID = 1L;

    /**
     * 要查询的资讯栏目
     */
    public List<String> getColumns() {
        JSONArray columns = getJSONArray("columns");
        // A missing columns key gives null, not an empty list; otherwise toJavaList converts each
        // element to String.
        return columns == null ? null : columns.toJavaList(String.class);
    }
}
