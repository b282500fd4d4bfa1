/*
 * Holds a customer's point balances as BigDecimal fields plus a string id, with plain getters and
 * setters. Nothing here computes one balance from the others or checks that they add up.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis;

import java.math.BigDecimal;

public class CustomerPointInfo {

    /**
     * BigDecimal keeps exact decimal values; each field stays null until set, so callers must
     * check for null before doing arithmetic.
     */
    private BigDecimal availPoint;
    private BigDecimal frozenPoint;
    private BigDecimal totalGetPoint;
    private BigDecimal totalPoint;
    private BigDecimal totalUsePoint;
    private BigDecimal willExpirePoint;
    /**
     * A string identifier stored as given; no format is checked here.
     */
    private String pointGuid;

    public BigDecimal getAvailPoint() {
        return availPoint;
    }

    /**
     * Stores the given reference; because BigDecimal is immutable, sharing it cannot change this
     * bean's value.
     */
    public void setAvailPoint(BigDecimal availPoint) {
        this.availPoint = availPoint;
    }

    public BigDecimal getFrozenPoint() {
        return frozenPoint;
    }

    public void setFrozenPoint(BigDecimal frozenPoint) {
        this.frozenPoint = frozenPoint;
    }

    public BigDecimal getTotalGetPoint() {
        return totalGetPoint;
    }

    public void setTotalGetPoint(BigDecimal totalGetPoint) {
        this.totalGetPoint = totalGetPoint;
    }

    public BigDecimal getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(BigDecimal totalPoint) {
        this.totalPoint = totalPoint;
    }

    public BigDecimal getTotalUsePoint() {
        return totalUsePoint;
    }

    public void setTotalUsePoint(BigDecimal totalUsePoint) {
        this.totalUsePoint = totalUsePoint;
    }

    public BigDecimal getWillExpirePoint() {
        return willExpirePoint;
    }

    public void setWillExpirePoint(BigDecimal willExpirePoint) {
        this.willExpirePoint = willExpirePoint;
    }

    public String getPointGuid() {
        return pointGuid;
    }

    public void setPointGuid(String pointGuid) {
        this.pointGuid = pointGuid;
    }
}
