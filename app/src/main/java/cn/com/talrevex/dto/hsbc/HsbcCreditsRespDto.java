/*
 * A deprecated wrapper that uses fastjson to bind the JSON "data" key to a HsbcCreditsRespData
 * object, exposed through a getter and setter.
 */
package cn.com.talrevex.dto.hsbc;

import com.alibaba.fastjson.annotation.JSONField;

@Deprecated
public class HsbcCreditsRespDto {

    @JSONField(name = "data")
    private HsbcCreditsRespData hsbcCreditsRespData;

    public HsbcCreditsRespData getHsbcCreditsRespData() {
        return hsbcCreditsRespData;
    }

    public void setHsbcCreditsRespData(HsbcCreditsRespData hsbcCreditsRespData) {
        this.hsbcCreditsRespData = hsbcCreditsRespData;
    }
}
