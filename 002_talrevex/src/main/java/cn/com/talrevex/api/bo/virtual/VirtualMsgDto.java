package cn.com.talrevex.api.bo.virtual;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

/**
 * MQ虚拟商品兑换消息：经开发者接口兑换虚拟商品，字段与 domain.SupplierRequest 同名，结果发往 callbackTopic
 */
public class VirtualMsgDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String consumerId;
    private String orderId;
    private String supplierOrderId;
    private String httpUrl;
    private Map<String, String> authParams;
    private Map<String, String> params;
    /** 是否记录对账 */
    private boolean saveReconciliationRecord;
    private String callbackTopic;
    private String callbackTag;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static VirtualMsgDto decode(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return JSON.parseObject(body, VirtualMsgDto.class);
        } catch (RuntimeException e) {
            return null;
        }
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

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public Map<String, String> getAuthParams() {
        return authParams;
    }

    public void setAuthParams(Map<String, String> authParams) {
        this.authParams = authParams;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean getSaveReconciliationRecord() {
        return saveReconciliationRecord;
    }

    public void setSaveReconciliationRecord(boolean saveReconciliationRecord) {
        this.saveReconciliationRecord = saveReconciliationRecord;
    }

    public String getCallbackTopic() {
        return callbackTopic;
    }

    public void setCallbackTopic(String callbackTopic) {
        this.callbackTopic = callbackTopic;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    public void setCallbackTag(String callbackTag) {
        this.callbackTag = callbackTag;
    }
}
