/*
 * Request body for placing an order, meant for Gson. Each SerializedName sets the snake_case JSON
 * key, so renaming a Java field leaves the wire format unchanged. For example, setProductId(1001L)
 * is written as "product_id":1001. The class only holds values and checks none of them.
 */
package cn.com.talrevex.dto.fulu.req;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 请求下单
 */
public class OrderDirectAddReq implements Serializable {

    private static final long serialVersionUID = -2704418417841756191L;
    /**
     * 商品ID
     */
    @SerializedName("product_id")
    private Long productId;
    /**
     * 开发者提供的订单号
     */
    @SerializedName("customer_order_no")
    private String customerOrderNo;
    /**
     * 充值账号
     */
    @SerializedName("charge_account")
    private String chargeAccount;
    /**
     * 购买数量
     */
    @SerializedName("buy_num")
    private Integer buyNum;

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getCustomerOrderNo() {
        return customerOrderNo;
    }

    public void setCustomerOrderNo(String customerOrderNo) {
        this.customerOrderNo = customerOrderNo;
    }

    public String getChargeAccount() {
        return chargeAccount;
    }

    public void setChargeAccount(String chargeAccount) {
        this.chargeAccount = chargeAccount;
    }

    public Integer getBuyNum() {
        return buyNum;
    }

    public void setBuyNum(Integer buyNum) {
        this.buyNum = buyNum;
    }
}
