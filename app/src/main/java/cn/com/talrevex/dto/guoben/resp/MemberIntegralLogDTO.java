/*
 * Serializable record of one integral change as returned in a response. It holds the change
 * amount, its type, its target, its business reference and the balances before and after it. Every
 * field is a private value with a plain getter and setter and no mapping annotations. A
 * deserializer with default naming therefore needs keys that match the Java field names exactly.
 * Unmatched keys leave fields null, since all numbers are boxed.
 */
package cn.com.talrevex.dto.guoben.resp;

import java.io.Serializable;

public class MemberIntegralLogDTO implements Serializable {
    private static final long serialVersionUID = 5448464985429052418L;
    /**
     * changeTime is kept as the raw String received, with no parsing. Sorting or comparing entries
     * by time is left to the caller.
     */
    private String changeTime;
    private String changeReason;
    private Integer integral;
    private Integer changeType;
    /**
     * No code links beforeIntegral, integral and afterIntegral. The class stores the three values
     * exactly as they arrive, even if they disagree.
     */
    private Integer beforeIntegral;
    private String businessId;
    /**
     * changeTarget and changeType are Integer codes whose meanings are not defined here.
     */
    private Integer changeTarget;
    private String businessType;
    private Integer afterIntegral;

    public String getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(final String changeTime) {
        this.changeTime = changeTime;
    }

    public String getChangeReason() {
        return changeReason;
    }

    public void setChangeReason(final String changeReason) {
        this.changeReason = changeReason;
    }

    public Integer getIntegral() {
        return integral;
    }

    public void setIntegral(final Integer integral) {
        this.integral = integral;
    }

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(final Integer changeType) {
        this.changeType = changeType;
    }

    public Integer getBeforeIntegral() {
        return beforeIntegral;
    }

    public void setBeforeIntegral(final Integer beforeIntegral) {
        this.beforeIntegral = beforeIntegral;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(final String businessId) {
        this.businessId = businessId;
    }

    public Integer getChangeTarget() {
        return changeTarget;
    }

    public void setChangeTarget(final Integer changeTarget) {
        this.changeTarget = changeTarget;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public Integer getAfterIntegral() {
        return afterIntegral;
    }

    public void setAfterIntegral(final Integer afterIntegral) {
        this.afterIntegral = afterIntegral;
    }
}
