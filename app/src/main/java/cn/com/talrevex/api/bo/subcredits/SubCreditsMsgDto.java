/*
 * Describes one queued credit deduction. It says where to send it (httpUrl, httpType, authParams),
 * whose credits are deducted (appId, consumerId), how the result is matched back (relationId,
 * relationType, bizId, params) and where the outcome is published (callbackTopic, callbackTag).
 * decode turns a queue body into an instance, and the plain bean accessors carry each field to and
 * from JSON.
 */
package cn.com.talrevex.api.bo.subcredits;

import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.tool.JsonTool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * MQ扣积分消息：向开发者扣积分，结果以 SubCreditsResultMsgDto 发往 callbackTopic
 */
public class SubCreditsMsgDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an appId missing from the body stays null rather than becoming 0.
     */
    private Long appId;
    private Long consumerId;
    /** 开发者密钥，用于签名 */
    private String appSecret;
    /** 开发者扣积分接口地址 */
    private String httpUrl;
    /** 2: POST authParams 到 httpUrl，其它: GET httpUrl */
    private int httpType;
    /**
     * Request parameters sent to the developer. For the POST case they form the request body, as
     * the httpType comment describes.
     */
    private Map<String, String> authParams;
    /**
     * SubCreditsResultMsgDto has a field of the same name and type, so these values can be copied
     * onto the reply unchanged.
     */
    private Map<String, String> params;
    /**
     * A structured form of the consumption request, kept next to the raw parameter maps.
     */
    private CreditConsumeParams creditConsumeParams;
    private String relationId;
    /**
     * Holds one of the three SubCreditsType constants, such as EXCHANGE, ACTIVITY or GAME.
     */
    private SubCreditsType relationType;
    private String bizId;
    /**
     * A primitive, so it reads as 0 when it is never set.
     */
    private long timestamp;
    private String callbackTopic;
    /**
     * The tag that goes with callbackTopic. Together they address the SubCreditsResultMsgDto
     * reply.
     */
    private String callbackTag;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static SubCreditsMsgDto decode(byte[] body) {
        // The null check guards the String constructor. An empty array still reaches the JSON
        // mapper as an empty string.
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), SubCreditsMsgDto.class);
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

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * An unset httpType is 0, which falls into the "other" branch of the field rule, so the
     * request is sent as a GET.
     */
    public int getHttpType() {
        return httpType;
    }

    public void setHttpType(int httpType) {
        this.httpType = httpType;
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

    public CreditConsumeParams getCreditConsumeParams() {
        return creditConsumeParams;
    }

    public void setCreditConsumeParams(CreditConsumeParams creditConsumeParams) {
        this.creditConsumeParams = creditConsumeParams;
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
}
