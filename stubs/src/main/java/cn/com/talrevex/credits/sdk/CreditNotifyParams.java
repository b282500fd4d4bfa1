// Stand-in for the credits SDK's CreditNotifyParams (an outside library of the maker): the result notice of
// an order sent to a developer's notify URL. Callers (HongQiApi, CustomService) read success, errorMessage,
// bizId, appKey, timestamp (a Date, sent as epoch milliseconds), orderNum and transfer. toRequestMap(appSecret)
// gives the signed notice params; transfer is left out of it, since CustomService has its own
// toRequestMapWithTransfer for the apps that take it.
package cn.com.talrevex.credits.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditNotifyParams {

    private boolean success;
    private String errorMessage;
    private String bizId;
    private String appKey;
    private Date timestamp = new Date();
    private String uid;
    private String orderNum;
    private String transfer;

    /**
     * The notice params (null ones left out) plus "sign" computed with the app secret; the map is mutable.
     */
    public Map<String, String> toRequestMap(String appSecret) {
        Map<String, String> map = new HashMap<>();
        map.put("success", Boolean.toString(success));
        if (errorMessage != null) {
            map.put("errorMessage", errorMessage);
        }
        if (bizId != null) {
            map.put("bizId", bizId);
        }
        if (appKey != null) {
            map.put("appKey", appKey);
        }
        if (timestamp != null) {
            map.put("timestamp", String.valueOf(timestamp.getTime()));
        }
        if (uid != null) {
            map.put("uid", uid);
        }
        if (orderNum != null) {
            map.put("orderNum", orderNum);
        }
        return SignTool.signedMap(map, appSecret);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }
}
