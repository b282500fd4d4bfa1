/*
 * Bean whose properties come from its getter and setter pairs, so each field keeps its own name
 * when stored, for example timestamp as "timestamp". appId and consumerId are strings here, unlike
 * the Long appId of other messages.
 */
package cn.com.talrevex.thirdparty.dto;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.credits.sdk.AddCreditsParams;

import java.io.Serializable;
import java.util.Map;

/**
 * 加积分请求，以 JSON 存入 HttpMessageDO.bizParams 供发送与重试
 */
public class CreditsMessageDto implements CreditsRequest, Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String consumerId;
    private String relationId;
    private String relationType;
    /** "post": POST authParams 到 httpUrl，其它: GET httpUrl */
    private String httpType;
    private String httpUrl;
    /**
     * Maps are kept by reference, so a caller that changes a map after setting it changes this
     * message too. For Java serialization, the map put here must itself be serializable.
     */
    private Map<String, String> authParams;
    private Map<String, String> params;
    /**
     * The same serializable requirement holds for addCreditsParams when this object is
     * Java-serialized.
     */
    private AddCreditsParams addCreditsParams;
    private String bizId;
    /**
     * Primitive long, so it is 0 rather than null when never set or when missing from the stored
     * JSON.
     */
    private long timestamp;
    /**
     * callbackTopic, callbackTag and callbackKey are three independent strings; nothing here
     * requires them to be set together.
     */
    private String callbackTopic;
    private String callbackTag;
    private String callbackKey;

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

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getHttpType() {
        return httpType;
    }

    public void setHttpType(String httpType) {
        this.httpType = httpType;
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

    public AddCreditsParams getAddCreditsParams() {
        return addCreditsParams;
    }

    public void setAddCreditsParams(AddCreditsParams addCreditsParams) {
        this.addCreditsParams = addCreditsParams;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public String getCallbackKey() {
        return callbackKey;
    }

    public void setCallbackKey(String callbackKey) {
        this.callbackKey = callbackKey;
    }
}
