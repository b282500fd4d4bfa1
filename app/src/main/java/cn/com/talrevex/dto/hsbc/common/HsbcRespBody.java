/*
 * A response body that adds to BaseRespDto a required "data" object, bound by fastjson and checked
 * by Bean Validation.
 */
package cn.com.talrevex.dto.hsbc.common;

import com.alibaba.fastjson.annotation.JSONField;

import javax.validation.constraints.NotNull;

public class HsbcRespBody extends BaseRespDto {

    @JSONField(name = "data")
    @NotNull(message = "HsbcRespData不可为空")
    private HsbcRespData hsbcRespData;

    public HsbcRespData getHsbcRespData() {
        return hsbcRespData;
    }

    public void setHsbcRespData(HsbcRespData hsbcRespData) {
        this.hsbcRespData = hsbcRespData;
    }
}
