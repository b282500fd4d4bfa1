/*
 * One entry of the message: ids and texts, four time strings, two cycle strings, three counts, an
 * amount, two picture references and a category. Object fields start null, while custNum,
 * dayLimitNum and couponAmt are primitives that start at 0, so an unset primitive cannot be told
 * apart from a real zero.
 */
package cn.com.talrevex.thirdparty.dto.cgb;

import java.io.Serializable;

/**
 * 广发银行报文中的一条优惠券信息
 */
public class SvcInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String thirdActNo;
    private String svcName;
    private String svcSummery;
    private String svcDetail;
    /**
     * Times are strings in whatever format the caller writes; nothing here parses or compares
     * them, so an end before its start is not rejected.
     */
    private String startTime;
    private String endTime;
    /**
     * The show dates are independent strings too, with no check against startTime or endTime.
     */
    private String showStartDate;
    private String showEndDate;
    /**
     * Stored as given; nothing ties svcCyc to svcCycType or checks either against a set of allowed
     * values.
     */
    private String svcCyc;
    private String svcCycType;
    /**
     * Long, unlike the int counts below, so totalNum can be null; no bound ties custNum or
     * dayLimitNum to it.
     */
    private Long totalNum;
    /**
     * custNum and dayLimitNum are separate values; nothing here checks dayLimitNum against
     * custNum.
     */
    private int custNum;
    private int dayLimitNum;
    private double couponAmt;
    /**
     * Picture fields are plain strings; nothing checks their format.
     */
    private String svcListPic;
    private String svcDetailPic;
    private String activeCate;

    public String getThirdActNo() {
        return thirdActNo;
    }

    public void setThirdActNo(String thirdActNo) {
        this.thirdActNo = thirdActNo;
    }

    public String getSvcName() {
        return svcName;
    }

    public void setSvcName(String svcName) {
        this.svcName = svcName;
    }

    public String getSvcSummery() {
        return svcSummery;
    }

    public void setSvcSummery(String svcSummery) {
        this.svcSummery = svcSummery;
    }

    public String getSvcDetail() {
        return svcDetail;
    }

    public void setSvcDetail(String svcDetail) {
        this.svcDetail = svcDetail;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getShowStartDate() {
        return showStartDate;
    }

    public void setShowStartDate(String showStartDate) {
        this.showStartDate = showStartDate;
    }

    public String getShowEndDate() {
        return showEndDate;
    }

    public void setShowEndDate(String showEndDate) {
        this.showEndDate = showEndDate;
    }

    public String getSvcCyc() {
        return svcCyc;
    }

    public void setSvcCyc(String svcCyc) {
        this.svcCyc = svcCyc;
    }

    public String getSvcCycType() {
        return svcCycType;
    }

    public void setSvcCycType(String svcCycType) {
        this.svcCycType = svcCycType;
    }

    public Long getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(Long totalNum) {
        this.totalNum = totalNum;
    }

    public int getCustNum() {
        return custNum;
    }

    public void setCustNum(int custNum) {
        this.custNum = custNum;
    }

    public int getDayLimitNum() {
        return dayLimitNum;
    }

    public void setDayLimitNum(int dayLimitNum) {
        this.dayLimitNum = dayLimitNum;
    }

    public double getCouponAmt() {
        return couponAmt;
    }

    public void setCouponAmt(double couponAmt) {
        this.couponAmt = couponAmt;
    }

    public String getSvcListPic() {
        return svcListPic;
    }

    public void setSvcListPic(String svcListPic) {
        this.svcListPic = svcListPic;
    }

    public String getSvcDetailPic() {
        return svcDetailPic;
    }

    public void setSvcDetailPic(String svcDetailPic) {
        this.svcDetailPic = svcDetailPic;
    }

    public String getActiveCate() {
        return activeCate;
    }

    public void setActiveCate(String activeCate) {
        this.activeCate = activeCate;
    }
}
