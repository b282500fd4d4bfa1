package cn.com.talrevex.dto.wufangzhai.req;

/**
 * Deduction of points: the fields of AwardIntegralReq plus the member's mobile.
 */
public class ReduceIntegralReq extends AwardIntegralReq {

    private static final long serialVersionUID = -3360791618036519574L;

    private String mobile;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
