/*
 * Serializable response that holds one Integer voucher value. It has the same shape as
 * AwardIntegralResp but is a separate type.
 */
package cn.com.talrevex.dto.wufangzhai.resp;

import java.io.Serializable;

public class ReduceIntegralResp implements Serializable {
    private static final long serialVersionUID = -2708126189884784197L;

    // 参考码
    private Integer voucher;

    public Integer getVoucher() {
        return voucher;
    }

    public void setVoucher(Integer voucher) {
        this.voucher = voucher;
    }
}
