package cn.com.talrevex.dto.wufangzhai;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Reply of the token call: the access token with the brand and merchant it was issued for. It is
 * also cached as JSON and read back, under the same keys.
 */
public class WfzTokenBean implements Serializable {
    private static final long serialVersionUID = -6271306337325947094L;

    @JSONField(name = "access_token")
    private String accessToken;

    private Integer brandId;    // 品牌id

    private String merchantNo;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getBrandId() {
        return brandId;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }
}
