package cn.com.talrevex.dto.wufangzhai.req;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Deduction of points: the fields of AwardIntegralReq plus the member's mobile.
 */
public class ReduceIntegralReq implements Serializable {

    private static final long serialVersionUID = -3360791618036519574L;

    private Long brandId;   // 对方提供的品牌id
    private String cardNo;  // 会员卡号
    private String merchantNo;
    private BigDecimal integralValue;   // 扣减积分数量
    private String cashierSerial;   // 订单号
    private String remark;
    private String mobile;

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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
