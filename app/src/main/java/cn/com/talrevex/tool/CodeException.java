/*
 * Unchecked exception that carries a string error code beside its message; the ErrorCode
 * constructor takes the code from getErrorCode() and the message from getDesc().
 */
package cn.com.talrevex.tool;

/**
 * 带错误码的业务异常
 */
public class CodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public CodeException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CodeException(ErrorCode errorCode) {
        this(errorCode.getErrorCode(), errorCode.getDesc());
    }

    public String getCode() {
        return code;
    }
}
