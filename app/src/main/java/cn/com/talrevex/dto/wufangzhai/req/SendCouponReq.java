/*
 * Serializable request bean for sending a coupon. It identifies the user by mobile number and by
 * openId and holds the brand and batch ids. No field is validated, so either user identifier may
 * be null.
 */
package cn.com.talrevex.dto.wufangzhai.req;

import java.io.Serializable;

public class SendCouponReq implements Serializable {
    private static final long serialVersionUID = 7251400888362426384L;

    private Integer brandId;    // 与对方约定的id
    /**
     * mobile and openId are independent fields. Nothing here requires one or both of them.
     */
    private String mobile;
    /**
     * As an Integer, batchNo cannot keep leading zeros, and it cannot hold a value above
     * 2147483647.
     */
    private Integer batchNo;    // 优惠券编码
    private String openId;      //微信用户的 openId

    public Integer getBrandId() {
        return brandId;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Integer getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(Integer batchNo) {
        this.batchNo = batchNo;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
