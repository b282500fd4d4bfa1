// Stand-in for the order center's CreditsMessage DTO (another service's API, not served by any registry):
// a credits deduction request to a developer's server, as it travels between the services in JSON. A plain
// bean with the members its callers use (httpType is "get" or "post"; appId and consumerId are text).
package cn.com.talrevex.order.center.api.dto;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import java.io.Serializable;
import java.util.Map;

public class CreditsMessage implements Serializable, CreditsRequest {

    private static final long serialVersionUID = 1L;

    private String httpType;
    private String httpUrl;
    private Map<String, String> authParams;
    private Map<String, String> params;
    private String appId;
    private String consumerId;
    private String relationType;
    private String relationId;
    private long timestamp;
    private String bizId;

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

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
