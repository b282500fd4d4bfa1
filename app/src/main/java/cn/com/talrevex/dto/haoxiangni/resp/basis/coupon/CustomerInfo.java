/*
 * Describes one entry in the success list of CouponSendInfo: a numeric system customer id, a nick
 * and a coupon id, each stored as given.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis.coupon;

public class CustomerInfo {
    private Long sysCustomerId;
    private String nick;
    /**
     * The coupon id is a String, not a number.
     */
    private String couponId;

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

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }
}
