/*
 * Holds the data for one outgoing call to a developer endpoint, together with the app, consumer
 * and related-record ids it belongs to. It only stores values through get/set pairs, sets no
 * defaults and checks nothing, so every field starts null and any may stay null.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 向开发者扣虚拟货币的请求
 */
public class VirtualCurrencyMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String consumerId;
    private String relationId;
    /**
     * Stored apart from relationId; nothing here requires both to be set.
     */
    private String relationType;
    /** "post": POST authParams 到 httpUrl，其它: GET httpUrl */
    private String httpType;
    private String httpUrl;
    private Map<String, String> authParams;
    private Map<String, String> params;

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
        // Keeps the caller's map itself, not a copy, so later changes to that map show through
        // here; setParams behaves the same way.
        this.authParams = authParams;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
