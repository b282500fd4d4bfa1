/*
 * A plain bean for one payout: order number, target account, holder name, amount and memo. Every
 * field is a String or a boxed Integer, so each stays null until it is set.
 */
package cn.com.talrevex.biz.alipay.domain;

/**
 * One transfer to an alipay account, queued until the next batch is sent; quantity is the amount.
 */
public class AlipayOfficialRequest {

    /**
     * Identifies which order this transfer pays, and lets a batch record list its orders.
     */
    private String orderNum;

    private String alipay;

    private String realname;

    /**
     * A whole-number Integer, so it holds no fractional amounts, and it is null when unset.
     */
    private Integer quantity;

    private String memo;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
