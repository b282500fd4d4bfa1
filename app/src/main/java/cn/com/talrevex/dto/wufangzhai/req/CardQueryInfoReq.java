/*
 * Serializable request bean for a query. It carries a merchant number, a single query string and a
 * brand id, all unchecked and all nullable.
 */
package cn.com.talrevex.dto.wufangzhai.req;

import java.io.Serializable;

/**
 * 码价查询接口请求参数类
 */
public class CardQueryInfoReq implements Serializable {
    private static final long serialVersionUID = -4332368963421015592L;

    private String merchantNo;  //流水号
    /**
     * One string carries either kind of value. No separate field records which kind it is.
     */
    private String queryStr;    //查询内容（  手机号或码价）
    /**
     * brandId is a boxed Integer, so null is allowed and means the value is unset.
     */
    private Integer brandId;    // 品牌id

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getQueryStr() {
        return queryStr;
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public Integer getBrandId() {
        return brandId;
    }

    public void setBrandId(Integer brandId) {
        this.brandId = brandId;
    }
}
