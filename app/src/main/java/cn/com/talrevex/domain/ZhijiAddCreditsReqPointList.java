/*
 * The innermost add-credits entry, holding the points amount with its type and subtype. The type
 * and subtype are preset but can be overwritten.
 */
package cn.com.talrevex.domain;

import com.alibaba.fastjson.annotation.JSONField;

public class ZhijiAddCreditsReqPointList {

    /**
     * Boxed with no default, so unless it is set the key AccrualPoints is left out of the JSON and
     * no amount is sent.
     */
    @JSONField(name = "AccrualPoints")
    private Integer AccrualPoints;
    /**
     * Defaults to Activity, and PointType below defaults to Point, so only the amount must be set
     * for a typical request.
     */
    @JSONField(name = "PointSubType")
    private String PointSubType = "Activity";
    @JSONField(name = "PointType")
    private String PointType = "Point";

    public Integer getAccrualPoints() {
        return AccrualPoints;
    }

    public void setAccrualPoints(Integer accrualPoints) {
        AccrualPoints = accrualPoints;
    }

    public String getPointSubType() {
        return PointSubType;
    }

    public void setPointSubType(String pointSubType) {
        PointSubType = pointSubType;
    }

    public String getPointType() {
        return PointType;
    }

    public void setPointType(String pointType) {
        PointType = pointType;
    }
}
