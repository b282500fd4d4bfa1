/*
 * Plain serializable carrier for a request that changes a member's integral balance. It has one
 * private field per request value, with a getter and a setter for each. Unlike the other request
 * classes, it has no mapping annotations. Any JSON library with default naming therefore uses the
 * Java field names as keys, so renaming a field changes the wire format. The class only stores
 * values, so any field a call needs must be filled in by the caller before sending.
 */
package cn.com.talrevex.dto.guoben.req;

import java.io.Serializable;

public class MemberIntegralChangeDTO implements Serializable {
    private static final long serialVersionUID = 8706615090570070987L;
    /**
     * The time values expStartTime, changeTime and expEndTime are plain Strings with no parsing or
     * format check. They are sent exactly as set, so the caller owns the date format, and this
     * class never compares the start and end.
     */
    private String expStartTime;
    private String changeReason;
    private String sourceBusinessId;
    /**
     * accountType, changeType and ruleType are bare Integer codes. No allowed range is defined or
     * checked here, and any value, including null, is accepted.
     */
    private Integer accountType;
    private Integer changeType;
    private String businessId;
    private String source;
    private String accountNumber;
    private String changeTime;
    private String ruleCode;
    private String createBy;
    /**
     * A boxed Integer, so an unset frozenDay stays null rather than 0. Whether null or 0 is sent
     * therefore depends on whether the setter was called.
     */
    private Integer frozenDay;
    private String expEndTime;
    /**
     * The amount is an Integer with no sign or range check. Negative or zero values pass straight
     * through.
     */
    private Integer integral;
    /**
     * requestId, businessId and sourceBusinessId are free Strings. Nothing here makes them unique
     * or non-empty.
     */
    private String requestId;
    private Integer brandId;
    private Integer ruleType;
    private String ruleName;
    private String businessType;
    private String brandCode;
    private Integer memberId;

    /**
     * Each getter returns the stored field as is. Each setter assigns it without checks, and its
     * final parameter only stops reassignment inside the method.
     */
    public String getExpStartTime() {
        return expStartTime;
    }

    public void setExpStartTime(final String expStartTime) {
        this.expStartTime = expStartTime;
    }

    public String getChangeReason() {
        return changeReason;
    }

    public void setChangeReason(final String changeReason) {
        this.changeReason = changeReason;
    }

    public String getSourceBusinessId() {
        return sourceBusinessId;
    }

    public void setSourceBusinessId(final String sourceBusinessId) {
        this.sourceBusinessId = sourceBusinessId;
    }

    public Integer getAccountType() {
        return accountType;
    }

    public void setAccountType(final Integer accountType) {
        this.accountType = accountType;
    }

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(final Integer changeType) {
        this.changeType = changeType;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(final String businessId) {
        this.businessId = businessId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(final String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(final String changeTime) {
        this.changeTime = changeTime;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(final String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(final String createBy) {
        this.createBy = createBy;
    }

    public Integer getFrozenDay() {
        return frozenDay;
    }

    public void setFrozenDay(final Integer frozenDay) {
        this.frozenDay = frozenDay;
    }

    public String getExpEndTime() {
        return expEndTime;
    }

    public void setExpEndTime(final String expEndTime) {
        this.expEndTime = expEndTime;
    }

    public Integer getIntegral() {
        return integral;
    }

    public void setIntegral(final Integer integral) {
        this.integral = integral;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public Integer getBrandId() {
        return brandId;
    }

    public void setBrandId(final Integer brandId) {
        this.brandId = brandId;
    }

    public Integer getRuleType() {
        return ruleType;
    }

    public void setRuleType(final Integer ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(final String ruleName) {
        this.ruleName = ruleName;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(final String brandCode) {
        this.brandCode = brandCode;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(final Integer memberId) {
        this.memberId = memberId;
    }
}
