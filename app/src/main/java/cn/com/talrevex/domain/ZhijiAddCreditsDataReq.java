/*
 * Fourth level of the add-credits JSON, serialized by fastjson under the key PointList as a single
 * object, not an array.
 */
package cn.com.talrevex.domain;

import com.alibaba.fastjson.annotation.JSONField;

public class ZhijiAddCreditsDataReq {

    @JSONField(name = "PointList")
    private ZhijiAddCreditsReqPointList PointList;

    public ZhijiAddCreditsReqPointList getPointList() {
        return PointList;
    }

    public void setPointList(ZhijiAddCreditsReqPointList pointList) {
        PointList = pointList;
    }
}
