/*
 * Serializable request bean that carries a brand id, card number, merchant number, point amount,
 * cashier serial and remark. It has no validation annotations, so any field can be null when it is
 * sent.
 */
package cn.com.talrevex.dto.wufangzhai.req;

import java.io.Serializable;
import java.math.BigDecimal;

public class AwardIntegralReq implements Serializable {
    private static final long serialVersionUID = 5775516429477713211L;

    /**
     * brandId is a Long here but an Integer in CardQueryInfoReq and SendCouponReq. A value copied
     * between these classes needs a conversion, and going from Long to Integer can overflow.
     */
    private Long brandId;   // 对方提供的品牌id
    private String cardNo;  // 码价
    private String merchantNo;  // 流水号
    /**
     * As a BigDecimal, the amount keeps fractional values exactly, such as 1.50. Neither the sign
     * nor the scale is checked, so zero or a negative value passes through unchanged.
     */
    private BigDecimal integralValue;   // 增加积分数量
    private String cashierSerial;   // 订单号
    /**
     * Free text with no length limit, and it may be null.
     */
    private String remark;

    public Long getBrandId() {
        return brandId;
    }

    public void setBrandId(Long brandId) {
        this.brandId = brandId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public BigDecimal getIntegralValue() {
        return integralValue;
    }

    public void setIntegralValue(BigDecimal integralValue) {
        this.integralValue = integralValue;
    }

    public String getCashierSerial() {
        return cashierSerial;
    }

    public void setCashierSerial(String cashierSerial) {
        this.cashierSerial = cashierSerial;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
