/*
 * Third level of the add-credits JSON: it wraps one ZhijiAddCreditsDataReq under the key
 * ListOfIMAccruePointsInput, which also holds a single object rather than a list.
 */
package cn.com.talrevex.domain;

import com.alibaba.fastjson.annotation.JSONField;

public class ZhijiAddCreditsReqData {

    @JSONField(name = "ListOfIMAccruePointsInput")
    private ZhijiAddCreditsDataReq ListOfIMAccruePointsInput;

    public ZhijiAddCreditsDataReq getListOfIMAccruePointsInput() {
        return ListOfIMAccruePointsInput;
    }

    public void setListOfIMAccruePointsInput(ZhijiAddCreditsDataReq listOfIMAccruePointsInput) {
        ListOfIMAccruePointsInput = listOfIMAccruePointsInput;
    }
}
