/*
 * Unchecked exception type whose four constructors only pass an optional message and cause on to
 * RuntimeException, so methods can throw it without declaring it.
 */
package cn.com.talrevex.biz.Exception;

/**
 * 第三方接口调用抛出的异常
 * 
 */
public class ThirdpatyException extends RuntimeException {
	private static final long serialVersionUID = -1664872526769750292L;

	public ThirdpatyException() {
        super();
    }

    public ThirdpatyException(String message) {
        super(message);
    }

    public ThirdpatyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ThirdpatyException(Throwable cause) {
    	super(cause);
    }
}
