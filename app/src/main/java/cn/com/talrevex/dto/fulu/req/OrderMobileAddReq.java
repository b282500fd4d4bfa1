/*
 * Gson request body for a mobile top-up order. SerializedName fixes the snake_case JSON keys
 * independently of the Java field names. Setters store values unchanged, so a phone number's
 * format or the amount is never checked here.
 */
package cn.com.talrevex.dto.fulu.req;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 请求下单
 */
public class OrderMobileAddReq implements Serializable {

    private static final long serialVersionUID = -2704418417841756191L;
    /**
     * 手机号
     */
    @SerializedName("charge_phone")
    private String chargePhone;
    /**
     * 开发者提供的订单号
     */
    @SerializedName("customer_order_no")
    private String customerOrderNo;
    /**
     * 手机充值金额
     */
    @SerializedName("charge_value")
    private Double chargeValue;

    public String getChargePhone() {
        return chargePhone;
    }

    public void setChargePhone(String chargePhone) {
        this.chargePhone = chargePhone;
    }

    public String getCustomerOrderNo() {
        return customerOrderNo;
    }

    public void setCustomerOrderNo(String customerOrderNo) {
        this.customerOrderNo = customerOrderNo;
    }

    public Double getChargeValue() {
        return chargeValue;
    }

    public void setChargeValue(Double chargeValue) {
        this.chargeValue = chargeValue;
    }

}
