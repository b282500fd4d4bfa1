/*
 * Plain carrier of one credits change log entry, filled through setters and read through getters
 * with no checks or defaults, so every field stays null until it is set.
 */
package cn.com.talrevex.thirdparty.dto;

import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import java.io.Serializable;
import java.util.Date;

/**
 * 待保存的用户积分变更日志
 */
public class ConsumerCreditsLogSaveDto implements Serializable {
    /**
     * Fixed at 1 so instances serialized by one build still read in another; changing it makes
     * already serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long consumerId;
    private Long appId;
    /**
     * Typed as enums, so only the declared constants or null can be stored in changeType and
     * logStatus.
     */
    private CreditsLogChangeTypeEnum changeType;
    private CreditsLogStatusEnum logStatus;
    /**
     * Held by reference: the setter keeps the caller's Date, so later changes to that Date show
     * through here.
     */
    private Date orderTime;
    private String orderNum;
    private String bizType;
    /**
     * Boxed Long, so a log with no amount set returns null, and unboxing that to long throws
     * NullPointerException.
     */
    private Long credits;
    private String description;
    /**
     * bizId and developerBizId are separate fields; setting one leaves the other untouched.
     */
    private String bizId;
    private String developerBizId;
    /**
     * relationType and relationId are free strings, and nothing here checks that they are set
     * together.
     */
    private String relationType;
    private String relationId;

    public Long getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public CreditsLogChangeTypeEnum getChangeType() {
        return changeType;
    }

    public void setChangeType(CreditsLogChangeTypeEnum changeType) {
        this.changeType = changeType;
    }

    public CreditsLogStatusEnum getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(CreditsLogStatusEnum logStatus) {
        this.logStatus = logStatus;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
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

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getDeveloperBizId() {
        return developerBizId;
    }

    public void setDeveloperBizId(String developerBizId) {
        this.developerBizId = developerBizId;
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
}
