/*
 * Adds no members; each record's keys and values are read and written through JSONObject's map
 * methods.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 福建中行每日用户参与活动数据的一条；字段由对方接口定义，原样透传，因此以 JSON 对象承载
 */
public class UserJoinActivityDataDto extends JSONObject {
    private static final long serialVersionUID = 1L;
}
