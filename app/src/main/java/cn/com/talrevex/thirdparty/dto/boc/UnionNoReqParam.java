package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 福建中行获取 union_no 的请求参数；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class UnionNoReqParam extends JSONObject {
    private static final long serialVersionUID = 1L;
}
