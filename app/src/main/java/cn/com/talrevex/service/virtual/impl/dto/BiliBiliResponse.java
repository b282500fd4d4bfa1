package cn.com.talrevex.service.virtual.impl.dto;

/**
 * Reply to an order: result is "0000" on success and "0001" on failure, msg tells why.
 */
public class BiliBiliResponse {

    private String result;

    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
