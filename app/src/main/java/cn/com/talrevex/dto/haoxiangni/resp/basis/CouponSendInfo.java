/*
 * Holds the result of a coupon send as a plain bean: success and failure counts, a customer list
 * for each side, and a remaining number. No method derives one value from another, so callers must
 * set each field themselves.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis;

import cn.com.talrevex.dto.haoxiangni.resp.basis.coupon.CustomerInfo;
import cn.com.talrevex.dto.haoxiangni.resp.basis.coupon.FailedCustomerInfo;

import java.util.List;

public class CouponSendInfo {

    private Integer failedCount;
    private Integer successCount;
    /**
     * These two lists have no modifier, so they are package-private, unlike the other fields. The
     * getter returns this same list, so changes made through it show here.
     */
    List<CustomerInfo> successCustomerInfo;
    List<FailedCustomerInfo> failedCustomerInfo;
    /**
     * Primitive int, so it reads 0 when never set, while the two counts read null.
     */
    private int remaining;

    public Integer getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Integer failedCount) {
        this.failedCount = failedCount;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public List<CustomerInfo> getSuccessCustomerInfo() {
        return successCustomerInfo;
    }

    public void setSuccessCustomerInfo(List<CustomerInfo> successCustomerInfo) {
        this.successCustomerInfo = successCustomerInfo;
    }

    public List<FailedCustomerInfo> getFailedCustomerInfo() {
        return failedCustomerInfo;
    }

    public void setFailedCustomerInfo(List<FailedCustomerInfo> failedCustomerInfo) {
        this.failedCustomerInfo = failedCustomerInfo;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }
}
