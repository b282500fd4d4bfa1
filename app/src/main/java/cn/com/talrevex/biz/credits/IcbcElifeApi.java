/*
 * Sends coupon grants to a remote partner and reads back the result. getVirtualRequest splits the
 * request URL into base and query, takes coupon code and order number from the query and customer,
 * mobile, amount and coupon name from the request's params, RSA-encrypts that JSON with a
 * configured public key, and posts it with a platform code. It rewrites the request's URL and auth
 * params to what was sent. getVirtualResponse maps the reply into a status JSON, using the nested
 * classes as fastjson binding targets.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.IcbcElifeConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.icbc.RSAUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工行e生活立减金发放对接API类
 */
@Service
public class IcbcElifeApi {
    private Logger logger = LoggerFactory.getLogger(IcbcElifeApi.class);
    @Autowired
    private IcbcElifeConfig icbcElifeConfig;

    /**
     * @return true:app在工行e生活配置的appId列表中，false:其他
     */
    public boolean isIcbcApp(Long appId) {
        return appId != null && icbcElifeConfig.getAppIds().contains(appId);
    }

    /**
     *
     * @param request 虚拟商品发放请求
     * @return 实际请求的http-request对象
     * data用配置的公钥做rsa非对称加密后，与platformCode一起以json发送
     */
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        //以json格式包装请求参数
        String url = request.getHttpUrl();
        // Requires a '?' in the URL: without one indexOf returns -1 and substring throws.
        String newUrl = url.substring(0, url.indexOf('?'));
        String queryString = url.substring(newUrl.length() + 1);
        Map<String, String> params = AssembleTool.getUrlParams(queryString);
        // extra must be non-null; keys missing from it put null values into data.
        Map<String, String> extra = request.getParams();

        Map<String, String> data = new HashMap<String, String>();
        data.put("couponCode", params.get("params"));
        data.put("customerId", extra.get("customerId"));
        data.put("mobile", extra.get("mobile"));
        data.put("outOrderNo", params.get("orderNum"));
        data.put("deductAmount", extra.get("amount"));
        data.put("customCouponName", extra.get("couponName"));

        String json = JSON.toJSONString(data);
        //rsa非对称加密
        String encryptData;
        try {
            // Encryption failure is the only checked failure here and surfaces as
            // IllegalStateException.
            encryptData = RSAUtils.encodeByPublicKeyFormat(json, icbcElifeConfig.getPublicKey());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("platformCode", icbcElifeConfig.getPlatformCode());
        requestParams.put("data", encryptData);
        String requestJson = JSON.toJSONString(requestParams);

        //生成对合作方的http请求对象
        HttpPost httpPost = new HttpPost(newUrl);
        httpPost.setEntity(new StringEntity(requestJson, ContentType.APPLICATION_JSON));
        request.setHttpUrl(newUrl);
        request.setAuthParams(requestParams);
        return httpPost;
    }

    /**
     * 处理立减金发放结果
     * @param message 虚拟商品发放请求
     * @param body 发放结果返回
     */
    public String getVirtualResponse(SupplierRequest message, String body) {
        //以json格式封装返回结果
        JSONObject result = new JSONObject();
        try {
            ResponeData responeData = JSON.parseObject(body, ResponeData.class);
            // Only code 200 counts as success. msg is copied on success too, and supplierBizId is
            // set only when the reply has a data object.
            result.put("status", responeData.getCode() == 200 ? "success" : "fail");
            result.put("errorMessage", responeData.getMsg());
            if (responeData.getData() != null) {
                result.put("supplierBizId", responeData.getData().getCouponDetailNo());
            }
        }catch (Exception e){
            // A body that does not bind yields fail with a fixed message instead of an exception.
            logger.warn("icbc-elife 工行卡中心立减金发放结果解析失败", e);
            result.put("status", "fail");
            result.put("errorMessage", "开发者虚拟商品充值结果解析失败");
        }
        return result.toJSONString();
    }

    /**
     * Reply shape: numeric code, msg and nested data. A reply without code binds 0 to the int
     * field, which reads as fail.
     */
    static class ResponeData {
        private int code;
        private String msg;
        private Data data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }
    }

    static class Data {
        private String couponDetailNo;

        public String getCouponDetailNo() {
            return couponDetailNo;
        }

        public void setCouponDetailNo(String couponDetailNo) {
            this.couponDetailNo = couponDetailNo;
        }
    }

}
