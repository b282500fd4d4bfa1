/*
 * Describes one entry in the failed list of CouponSendInfo: the same id and nick fields as
 * CustomerInfo, with a failure message in place of a coupon id.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis.coupon;

public class FailedCustomerInfo {
    private Long sysCustomerId;
    private String nick;
    /**
     * Free text, stored unchanged.
     */
    private String failedMessage;

    public Long getSysCustomerId() {
        return sysCustomerId;
    }

    public void setSysCustomerId(Long sysCustomerId) {
        this.sysCustomerId = sysCustomerId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }
}
