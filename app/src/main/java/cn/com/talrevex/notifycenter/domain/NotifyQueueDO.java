/*
 * Mirrors one row of the notice queue. NotifyQueueDAOImpl inserts and reads it, and
 * BussinessTypesServiceImpl turns it into the HTTP notice, copying result, error4developer,
 * developerBizId, partnerUserId, talrevexOrderNum and transfer into the signed parameters. Every
 * field is boxed and starts null, and nothing here checks any of them.
 */
package cn.com.talrevex.notifycenter.domain;

import java.util.Date;

/**
 * One pending notice to a developer about an order. times counts the attempts made; notifyType holds a
 * NotifyTypeEnum code; result tells whether the order succeeded.
 */
public class NotifyQueueDO {

    private Long id;

    private Long appId;

    private String relationType;

    private String relationId;

    private String talrevexOrderNum;

    private String developerBizId;

    private String partnerUserId;

    /**
     * Boxed: the notice builder reports success only for Boolean.TRUE, so null is sent as a failed
     * order.
     */
    private Boolean result;

    /**
     * Sent unchanged to the developer as the notice's errorMessage.
     */
    private String error4developer;

    /**
     * Passed through untouched as the notice's transfer parameter.
     */
    private String transfer;

    private Integer notifyType;

    /**
     * Boxed, so a fresh object has null rather than 0 attempts. updateNextTime writes the new
     * count together with the next notify time.
     */
    private Integer times;

    /**
     * Callers may leave this null; NotifyQueueDAOImpl.insert then sets it to the insert time on
     * this same object before writing the row.
     */
    private Date gmtCreate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Integer getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(Integer notifyType) {
        this.notifyType = notifyType;
    }

    public Integer getTimes() {
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }
}
