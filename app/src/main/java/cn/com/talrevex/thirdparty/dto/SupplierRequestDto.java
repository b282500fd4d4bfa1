/*
 * Request for one direct top-up through a supplier: the order ids on both sides, the app and
 * consumer, and the URL to call with its parameters.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 直充虚拟商品的供应商请求
 */
public class SupplierRequestDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String supplierOrderId;
    /**
     * TalrevexVirtualConsumeManager looks up the supplier by exact string match of this value
     * against each supplier's type code; if nothing matches, the message is logged and dropped.
     */
    private String supplierName;
    private String appId;
    private String consumerId;
    private String httpUrl;
    /**
     * Kept by reference, so changes to the caller's map after it is set show up here.
     */
    private Map<String, String> params;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSupplierOrderId() {
        return supplierOrderId;
    }

    public void setSupplierOrderId(String supplierOrderId) {
        this.supplierOrderId = supplierOrderId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
