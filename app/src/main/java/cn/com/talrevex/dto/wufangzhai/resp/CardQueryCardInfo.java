/*
 * Serializable response item that pairs a card number with its available point balance.
 */
package cn.com.talrevex.dto.wufangzhai.resp;

import java.io.Serializable;
import java.math.BigDecimal;

public class CardQueryCardInfo implements Serializable {
    private static final long serialVersionUID = 8152060538581571370L;

    private String cardNo;
    /**
     * This is a BigDecimal, so compare balances with compareTo, not equals. For example, 1.0 and
     * 1.00 are not equal under equals.
     */
    private BigDecimal integralAvailable;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public BigDecimal getIntegralAvailable() {
        return integralAvailable;
    }

    public void setIntegralAvailable(BigDecimal integralAvailable) {
        this.integralAvailable = integralAvailable;
    }
}
