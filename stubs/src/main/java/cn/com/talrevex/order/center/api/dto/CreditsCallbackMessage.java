// Stand-in for the order center's CreditsCallbackMessage DTO (another service's API, not served by any
// registry): the result of a credits request, sent back to the caller service as JSON. callbackType is the
// HTTP outcome ("completed", "failed", "cancelled") and message the developer's response body.
package cn.com.talrevex.order.center.api.dto;

import cn.com.talrevex.api.bo.credits.CreditsResponse;
import java.io.Serializable;
import java.util.Map;

public class CreditsCallbackMessage implements Serializable, CreditsResponse {

    private static final long serialVersionUID = 1L;

    private String callbackType;
    private String message;
    private String relationId;
    private String relationType;
    private Map<String, String> params;
    private String appId;
    private String consumerId;
    private String httpUrl;

    public String getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(String callbackType) {
        this.callbackType = callbackType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }
}
