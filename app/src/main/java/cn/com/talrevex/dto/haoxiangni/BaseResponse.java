package cn.com.talrevex.dto.haoxiangni;

/**
 * Common reply: success tells whether the call worked, result holds its payload, msg the reason of a
 * failure. success is boxed, so a reply without it reads as null.
 */
public class BaseResponse<T> {

    private Boolean success;

    private String msg;

    private String requestId;

    private T result;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
