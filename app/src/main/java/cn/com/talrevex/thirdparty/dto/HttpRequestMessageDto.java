/*
 * Carries one HTTP push for a developer: the app, a business type and id, and the parameters to
 * send.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 推送给开发者的HTTP请求消息（积分明细、订单状态）
 */
public class HttpRequestMessageDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long appId;
    private String bizType;
    private String bizId;
    /**
     * Kept by reference with no copy, so later changes to the caller's map show up here.
     */
    private Map<String, String> httpParams;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public Map<String, String> getHttpParams() {
        return httpParams;
    }

    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = httpParams;
    }
}
