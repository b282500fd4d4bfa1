// Stand-in for the credits SDK's CreditConsumeParams (an outside library of the maker): the parameters of a
// credits deduction request sent to a developer's server. It arrives inside the deduct message as JSON
// (SubCreditsMsgDto.getCreditConsumeParams()); callers read uid, credits, orderNum and description, and
// BaiguoyuanApi rebuilds the signed request map with toRequestMap(appSecret): the request params plus "sign"
// (SignTool over the params and the app secret), without the secret itself.
package cn.com.talrevex.credits.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditConsumeParams {

    private String appKey;
    private Date timestamp;
    private String uid;
    private Long credits;
    private String description;
    private String orderNum;
    private String type;
    private Long facePrice;
    private Long actualPrice;
    private String ip;
    private String params;
    private String transfer;

    /**
     * The request params (null ones left out) signed with the app secret; the map is mutable.
     */
    public Map<String, String> toRequestMap(String appSecret) {
        Map<String, String> map = new HashMap<>();
        put(map, "appKey", appKey);
        put(map, "timestamp", timestamp == null ? null : timestamp.getTime());
        put(map, "uid", uid);
        put(map, "credits", credits);
        put(map, "description", description);
        put(map, "orderNum", orderNum);
        put(map, "type", type);
        put(map, "facePrice", facePrice);
        put(map, "actualPrice", actualPrice);
        put(map, "ip", ip);
        put(map, "params", params);
        put(map, "transfer", transfer);
        return SignTool.signedMap(map, appSecret);
    }

    private static void put(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, String.valueOf(value));
        }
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

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getFacePrice() {
        return facePrice;
    }

    public void setFacePrice(Long facePrice) {
        this.facePrice = facePrice;
    }

    public Long getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(Long actualPrice) {
        this.actualPrice = actualPrice;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }
}
