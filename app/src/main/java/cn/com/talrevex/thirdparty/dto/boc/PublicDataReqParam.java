/*
 * setAppid and setAppsecret put the keys appid and appsecret straight into the JSON map, replacing
 * any value already there.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import com.alibaba.fastjson.JSONObject;

/**
 * 福建中行公众号数据导出的请求参数；字段由对方接口定义，原样透传，因此以 JSON 对象承载，appid/appsecret 由本服务填入
 */
public class PublicDataReqParam extends JSONObject {
    private static final long serialVersionUID = 1L;

    public void setAppid(String appid) {
        put("appid", appid);
    }

    public void setAppsecret(String appsecret) {
        put("appsecret", appsecret);
    }
}
