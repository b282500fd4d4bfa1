/*
 * A mutable bean for one row of the virtual-supplier processing order log, as read and written by
 * VirtualSupplierProcessingOrderLogDao. It records the app, consumer and order (by id and by
 * number), the supplier's order id and name, an HTTP URL and MQ text, and query-tracking fields.
 * It also holds creation and modification times. No field has a default and no setter checks its
 * input.
 */
package cn.com.talrevex.domain;

import java.util.Date;

public class VirtualSupplierProcessingOrderLogEntity {

    private Long id;

    private Long appId;

    private Long consumerId;

    /**
     * orderId, together with appId, is the pair that the DAO's deleteByAppIdOrderId removes rows
     * by, while orderNum is the string form kept alongside it.
     */
    private Long orderId;

    private String orderNum;

    private Long supplierOrderId;

    private String supplierName;

    private String httpUrl;

    private String mqInfo;

    /**
     * Boxed and unset by default, so a freshly built entity has null rather than 0 here, and code
     * that increments the count must first handle null.
     */
    private Integer hasQueryTimes;

    private Date latestQueryTime;

    /**
     * A boxed Integer with no constants in this class, so valid values are defined wherever it is
     * written.
     */
    private Integer processStatus;

    /**
     * Neither timestamp is filled in by the class itself, so both stay null unless a caller or the
     * database supplies them.
     */
    private Date gmtCreate;

    private Date gmtModified;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public Long getConsumerId() {
        return consumerId;
    }

    public void setOrderId(Long orderId) { this.orderId = orderId; }

    public Long getOrderId() {
        return orderId;
    }

    public void setSupplierOrderId(Long supplierOrderId) {
        this.supplierOrderId = supplierOrderId;
    }

    public Long getSupplierOrderId() {
        return supplierOrderId;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setMqInfo(String mqInfo) {
        this.mqInfo = mqInfo;
    }

    public String getMqInfo() {
        return mqInfo;
    }

    public void setHasQueryTimes(Integer hasQueryTimes) {
        this.hasQueryTimes = hasQueryTimes;
    }

    public Integer getHasQueryTimes() {
        return hasQueryTimes;
    }

    public void setLatestQueryTime(Date latestQueryTime) {
        this.latestQueryTime = latestQueryTime;
    }

    public Date getLatestQueryTime() {
        return latestQueryTime;
    }

    public void setProcessStatus(Integer processStatus) {
        this.processStatus = processStatus;
    }

    public Integer getProcessStatus() {
        return processStatus;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtModified(Date gmtModified) {
        this.gmtModified = gmtModified;
    }

    public Date getGmtModified() {
        return gmtModified;
    }

}
