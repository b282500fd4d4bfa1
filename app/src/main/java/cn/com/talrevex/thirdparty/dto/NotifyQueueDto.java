/*
 * Carries one notification about an order for a developer: the app and relation it belongs to,
 * talrevexOrderNum and developerBizId, the outcome and error text, and the notification type and
 * attempt count.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;

/**
 * MQ 通知队列消息（gzip 压缩的 JSON），字段与 NotifyQueueDO 同名，复制后入通知队列
 */
public class NotifyQueueDto implements Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * appId is a Long here, while supplier and credits messages carry it as a string.
     */
    private Long appId;
    private String relationType;
    private String relationId;
    private String talrevexOrderNum;
    private String developerBizId;
    private String partnerUserId;
    /** 订单是否成功 */
    private Boolean result;
    private String error4developer;
    private String transfer;
    /** NotifyTypeEnum 的 code，为空按购买结果通知 */
    private Integer notifyType;
    /** 已通知次数，为空按 0 */
    private Integer times;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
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

    public String getTalrevexOrderNum() {
        return talrevexOrderNum;
    }

    public void setTalrevexOrderNum(String talrevexOrderNum) {
        this.talrevexOrderNum = talrevexOrderNum;
    }

    public String getDeveloperBizId() {
        return developerBizId;
    }

    public void setDeveloperBizId(String developerBizId) {
        this.developerBizId = developerBizId;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    /**
     * May return null, so unboxing it straight into a boolean throws NullPointerException.
     */
    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getError4developer() {
        return error4developer;
    }

    public void setError4developer(String error4developer) {
        this.error4developer = error4developer;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }

    /**
     * Null is returned as is; no default notify type is applied here.
     */
    public Integer getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(Integer notifyType) {
        this.notifyType = notifyType;
    }

    /**
     * Returns null unchanged, so a reader that adds one must map null to 0 first: null plus one
     * notice sent gives 1.
     */
    public Integer getTimes() {
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }
}
