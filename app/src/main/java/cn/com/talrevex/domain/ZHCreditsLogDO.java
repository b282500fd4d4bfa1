/*
 * A plain mutable bean for a row of the partner credits request log, written by
 * ZHCreditsLogDAOImpl.insert and returned by its find methods. All fields are wrapper or reference
 * types and may be null. Nothing here checks them, and nothing ties logType to logStatus or checks
 * that lastRequestSn is set only on rollbacks.
 */
package cn.com.talrevex.domain;

/**
 * One credits request to the partner (deduction, addition or rollback), found again by its requestSn or
 * by order number and type. logType holds a LogTypeEnum type, logStatus a LogStatusEnum code; a rollback
 * keeps the requestSn it reverses in lastRequestSn.
 */
public class ZHCreditsLogDO {

    /**
     * Filled in by the insert statement. ZHCreditsLogDAOImpl.insert returns it, and
     * updateLogStatus and updateResponseInfo address the row by it.
     */
    private Long id;

    private Long appId;

    private Long cid;

    private String uid;

    private Long credits;

    private String orderNum;

    /**
     * When built by ZHCreditsLogDAOImpl.generateNewRequestSn, it is the prefix followed by 13
     * millisecond digits and 6 random digits. A 3-character prefix therefore gives 22 characters.
     */
    private String requestSn;

    private String lastRequestSn;

    /**
     * Matched against LogTypeEnum.getType(), the value that findByOrderNumAndLogType passes to its
     * statement.
     */
    private Integer logType;

    private Integer logStatus;

    private String remarks;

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

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getRequestSn() {
        return requestSn;
    }

    public void setRequestSn(String requestSn) {
        this.requestSn = requestSn;
    }

    public String getLastRequestSn() {
        return lastRequestSn;
    }

    public void setLastRequestSn(String lastRequestSn) {
        this.lastRequestSn = lastRequestSn;
    }

    public Integer getLogType() {
        return logType;
    }

    public void setLogType(Integer logType) {
        this.logType = logType;
    }

    public Integer getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(Integer logStatus) {
        this.logStatus = logStatus;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
