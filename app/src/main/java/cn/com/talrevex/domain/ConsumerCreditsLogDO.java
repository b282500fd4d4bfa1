/*
 * A plain mutable bean for one credits log row, written by ConsumerCreditsLogDAOImpl.insert, which
 * reads id back after the insert. Every field is a wrapper or reference type, so any of them may
 * be null. No field is checked, defaulted or cross-checked here, so changeType and logStatus can
 * hold any Integer, including codes with no enum constant.
 */
package cn.com.talrevex.domain;

import java.util.Date;

/**
 * One change of a consumer's credits (row of the credits log), as ConsumerCreditsLogService saves it.
 * changeType holds a CreditsLogChangeTypeEnum code and logStatus a CreditsLogStatusEnum code.
 */
public class ConsumerCreditsLogDO {

    /**
     * Stays null until the insert statement fills it, and ConsumerCreditsLogDAOImpl.insert returns
     * this value.
     */
    private Long id;

    private Long consumerId;

    private Long appId;

    private String orderNum;

    private String bizType;

    /**
     * Held as a Long wrapper, so code that unboxes an unset value throws NullPointerException.
     */
    private Long credits;

    private String description;

    private Integer changeType;

    private Integer logStatus;

    /**
     * java.util.Date is mutable and the getter returns this same object, so a caller that changes
     * the returned Date changes this record.
     */
    private Date orderTime;

    private String developerBizId;

    private String bizId;

    private String relationType;

    private String relationId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public Integer getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(Integer logStatus) {
        this.logStatus = logStatus;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    /**
     * Stores the caller's Date as given, without a copy, so later changes the caller makes to it
     * show up here.
     */
    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public String getDeveloperBizId() {
        return developerBizId;
    }

    public void setDeveloperBizId(String developerBizId) {
        this.developerBizId = developerBizId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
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
