/*
 * Business parameters of the order query. Gson writes the single field as customer_order_no, and
 * that JSON is what goes into FuLuBaseReq's bizContent.
 */
package cn.com.talrevex.dto.fulu.req;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 订单查询
 */
public class OrderInfoGetReq implements Serializable {

    private static final long serialVersionUID = 6180517001763373562L;
    /**
     * 开发者提供的订单号
     */
    @SerializedName("customer_order_no")
    private String customerOrderNo;

    public String getCustomerOrderNo() {
        return customerOrderNo;
    }

    public void setCustomerOrderNo(String customerOrderNo) {
        this.customerOrderNo = customerOrderNo;
    }
}
