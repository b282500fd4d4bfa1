/*
 * Result of one push: the URL called, whether it succeeded, the response body or error text, and
 * the business id and type.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;

/**
 * 推送给开发者的HTTP请求的结果
 */
public class HttpResponseMessageDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** completed / failed / cancelled */
    private String callbackType;
    private String httpUrl;
    /**
     * Primitive boolean, so a result built without setSuccess reads as failed.
     */
    private boolean success;
    private String body;
    private String bizId;
    private String bizType;
    /**
     * Separate from body, so a failure can carry both the response text and an error message.
     */
    private String errorMessage;

    public String getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(String callbackType) {
        this.callbackType = callbackType;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * Named getSuccess rather than isSuccess; the bean property name is still "success".
     */
    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
