/*
 * Serializable response that holds a single Integer voucher value, which is null until it is set.
 */
package cn.com.talrevex.dto.wufangzhai.resp;

import java.io.Serializable;

/**
 * 加码
 */
public class AwardIntegralResp implements Serializable {
    /**
     * The fixed UID keeps serialized forms of this class compatible across recompiles.
     */
    private static final long serialVersionUID = -7759880562229280194L;

    // 参考码
    private Integer voucher;

    public Integer getVoucher() {
        return voucher;
    }

    public void setVoucher(Integer voucher) {
        this.voucher = voucher;
    }
}
