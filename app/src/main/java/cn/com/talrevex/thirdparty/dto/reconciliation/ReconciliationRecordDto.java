/*
 * One reconciliation entry: app, order number and partner user, the log type, send time, operation
 * id and type, the credits amount, and the response status and body. All fields are nullable
 * wrappers or references set through plain accessors.
 */
package cn.com.talrevex.thirdparty.dto.reconciliation;

import java.io.Serializable;
import java.util.Date;

/**
 * 积分对账记录
 */
public class ReconciliationRecordDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long appId;
    private String orderNum;
    private String partnerUserId;
    /** ReconciliationLogTypeEnum 的 code */
    private Integer logType;
    private Date sendTime;
    private String optId;
    private String optType;
    /**
     * Nothing here checks the sign; add versus subtract is carried by logType, where 1 is
     * SUB_CREDITS and 2 is ADD_CREDITS.
     */
    private Long credits;
    /** ReconciliationRespStatusEnum 的 code */
    private Integer responseStatus;
    /**
     * Plain string with no length check or parsing here.
     */
    private String responseBody;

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

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public Integer getLogType() {
        return logType;
    }

    public void setLogType(Integer logType) {
        this.logType = logType;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        // Keeps the caller's Date object, not a copy.
        this.sendTime = sendTime;
    }

    public String getOptId() {
        return optId;
    }

    public void setOptId(String optId) {
        this.optId = optId;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    /**
     * May be null besides the two codes 1 and 2, so compare with Integer.equals or check for null
     * before unboxing.
     */
    public Integer getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(Integer responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
