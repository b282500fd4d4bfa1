/*
 * Reads the order query's result, the JSON string held in FuLuBaseResp.result, with fastjson
 * mapping order_id and order_state onto the fields.
 */
package cn.com.talrevex.dto.fulu.resp;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 订单查询结果（fastjson 解析）
 */
public class OrderInfoGetResp implements Serializable {

    private static final long serialVersionUID = -7346046655520911931L;
    /**
     * 福禄订单号
     */
    @JSONField(name = "order_id")
    private String orderId;
    /**
     * 订单状态，success 与 failed 时订单已结束
     */
    @JSONField(name = "order_state")
    private String orderState;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns the raw string with no check. Null, like any value other than success and failed,
     * leaves the order unfinished.
     */
    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }
}
