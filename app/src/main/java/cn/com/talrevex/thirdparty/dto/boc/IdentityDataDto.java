/*
 * One record with three strings, openId, mobile and unionNo, each set and read through a plain
 * accessor with no checks.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import java.io.Serializable;

/**
 * 福建中行实名数据上送的一条
 */
public class IdentityDataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String openId;
    /**
     * Kept as free text; no format or length is enforced here.
     */
    private String mobile;
    private String unionNo;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUnionNo() {
        return unionNo;
    }

    public void setUnionNo(String unionNo) {
        this.unionNo = unionNo;
    }
}
