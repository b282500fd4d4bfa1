/*
 * Outcome of one supplier request, carrying the order, supplier, app and consumer fields back
 * together with the URL, the response body and two error texts.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;

/**
 * 直充虚拟商品的供应商结果，发往回调 topic
 */
public class SupplierResponseDto implements Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** completed / failed / cancelled */
    private String callbackType;
    private String supplierName;
    private String orderId;
    private String supplierOrderId;
    private String appId;
    private String consumerId;
    /**
     * Named url where the request uses httpUrl, so copying between the two by property name fills
     * orderId, supplierOrderId, supplierName, appId and consumerId but leaves this null.
     */
    private String url;
    private String body;
    /**
     * errorMessage and error4Consumer are independent strings; setting one does not fill the
     * other.
     */
    private String errorMessage;
    private String error4Consumer;

    public String getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(String callbackType) {
        this.callbackType = callbackType;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getError4Consumer() {
        return error4Consumer;
    }

    public void setError4Consumer(String error4Consumer) {
        this.error4Consumer = error4Consumer;
    }
}
