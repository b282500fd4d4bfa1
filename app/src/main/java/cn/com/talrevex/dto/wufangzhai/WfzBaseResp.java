package cn.com.talrevex.dto.wufangzhai;

import java.io.Serializable;

/**
 * Common reply: code 0 is success, data holds the result and message the reason of a failure.
 */
public class WfzBaseResp<T> implements Serializable {
    private static final long serialVersionUID = 1960455129563401512L;

    private Integer code;

    private String message;

    private T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
