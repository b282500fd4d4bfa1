package cn.com.talrevex.domain;

/**
 * A deduction that may have to be given back: written when credits are taken, updated when the order
 * fails and the credits are returned. recordStatus holds a LivatRollbackRecordStatusEnum code.
 */
public class LivatRollbackRecordDO {

    private Long id;

    private Long appId;

    private String partnerUserId;

    private String orderNum;

    private Long credits;

    private Integer recordStatus;

    private String rollbackMessage;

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

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public Integer getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(Integer recordStatus) {
        this.recordStatus = recordStatus;
    }

    public String getRollbackMessage() {
        return rollbackMessage;
    }

    public void setRollbackMessage(String rollbackMessage) {
        this.rollbackMessage = rollbackMessage;
    }
}
