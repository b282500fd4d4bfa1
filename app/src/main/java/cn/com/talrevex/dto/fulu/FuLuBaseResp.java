/*
 * Holds the envelope of a FuLu reply. The business result stays a JSON string in result, to be
 * parsed a second time into a type such as OrderInfoGetResp.
 */
package cn.com.talrevex.dto.fulu;

import java.io.Serializable;

/**
 * 公共响应：code 为 0 时成功，result 为业务结果的 json 字符串
 */
public class FuLuBaseResp implements Serializable {

    private static final long serialVersionUID = -3106236458512440735L;

    /**
     * Boxed, so a reply without a code reads as null rather than 0, the success value.
     */
    private Integer code;
    private String message;
    private String result;
    private String sign;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
