/*
 * Carries a consumer ID and a request-source code as a message payload, stored as UTF-8 JSON bytes
 * via fastjson; encode serializes an instance to bytes and decode parses such bytes back into a
 * new instance.
 */
package cn.com.talrevex.biz.tool.talrevex.mq.signcenter;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.nio.charset.Charset;

public class GenePetGroupFoodParam implements Serializable {

    private static final long serialVersionUID = 3677304198746579170L;
    //消费者ID
    private String cosumerId;
    //请求的来源。
    private Integer fromType;

    /**
     * An empty byte array gives an empty string and returns null instead of an object.
     */
    public static GenePetGroupFoodParam decode(byte[] msg){
        String msgstr=new String(msg, Charset.forName("utf-8"));
        if(msgstr==null|| msgstr.isEmpty()){
            return null;
        }
        return JSONObject.parseObject(msgstr,GenePetGroupFoodParam.class);
    }

    /**
     * JSON keys come from the getters, cosumerId and fromType, which decode maps back.
     */
    public static byte[] encode(GenePetGroupFoodParam t){
        String groupFoodParam= JSONObject.toJSONString(t);
        return groupFoodParam.getBytes(Charset.forName("utf-8"));
    }
    public String getCosumerId() {
        return cosumerId;
    }

    public void setCosumerId(String cosumerId) {
        this.cosumerId = cosumerId;
    }

    public Integer getFromType() {
        return fromType;
    }

    public void setFromType(Integer fromType) {
        this.fromType = fromType;
    }
}
