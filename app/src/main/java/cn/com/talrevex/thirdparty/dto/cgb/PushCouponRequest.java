/*
 * Holds the three parts of one message, a TermInfo, a TranInfo and a list of SvcInfo entries, each
 * set independently, so any may be null.
 */
package cn.com.talrevex.thirdparty.dto.cgb;

import java.io.Serializable;
import java.util.List;

/**
 * 广发银行优惠券同步报文体
 */
public class PushCouponRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private TermInfo termInfo;
    private TranInfo tranInfo;
    private List<SvcInfo> svcInfo;

    public TermInfo getTermInfo() {
        return termInfo;
    }

    public void setTermInfo(TermInfo termInfo) {
        this.termInfo = termInfo;
    }

    public TranInfo getTranInfo() {
        return tranInfo;
    }

    public void setTranInfo(TranInfo tranInfo) {
        this.tranInfo = tranInfo;
    }

    public List<SvcInfo> getSvcInfo() {
        return svcInfo;
    }

    public void setSvcInfo(List<SvcInfo> svcInfo) {
        // Stores the list by reference; an empty list is accepted as is.
        this.svcInfo = svcInfo;
    }
}
