/*
 * Reply for one credit deduction. It records how the HTTP exchange ended (resultType), the
 * classified outcome (code, credits, errorMessage, raw response) and the identifying fields of the
 * request. Those fields are relationId, relationType, params, appId, consumerId and httpUrl. Each
 * has the same name and type as in SubCreditsMsgDto, so a consumer can match the reply to its
 * request field by field.
 */
package cn.com.talrevex.api.bo.subcredits;

import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.api.enums.HttpRequestResultType;

import java.io.Serializable;
import java.util.Map;

/**
 * MQ扣积分结果消息
 */
public class SubCreditsResultMsgDto implements CreditsResponse, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Tells how the HTTP exchange ended. code, by contrast, classifies the developer's answer, so
     * the two can disagree, for example COMPLETED together with code 2.
     */
    private HttpRequestResultType resultType;
    /** 1 成功，2 响应无法解析，3 开发者返回失败 */
    private Integer code;
    /**
     * Boxed, so it stays null until a balance is set.
     */
    private Long credits;
    /**
     * Business id of the deduction, the same field as bizId in SubCreditsMsgDto.
     */
    private String bizId;
    private String errorMessage;
    /**
     * The developer's response text, kept as received so code 2 and code 3 cases can be inspected.
     */
    private String response;
    private String relationId;
    private SubCreditsType relationType;
    private Map<String, String> params;
    private Long appId;
    private Long consumerId;
    private String httpUrl;

    public HttpRequestResultType getResultType() {
        return resultType;
    }

    public void setResultType(HttpRequestResultType resultType) {
        this.resultType = resultType;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public SubCreditsType getRelationType() {
        return relationType;
    }

    public void setRelationType(SubCreditsType relationType) {
        this.relationType = relationType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }
}
