// Stand-in for the maker's business exception (boot exception, not served by any registry): a checked
// exception carrying a message, as its callers declare and catch it.
package cn.com.talrevex.boot.exception;

public class BizException extends Exception {

    private static final long serialVersionUID = 1L;

    public BizException(String message) {
        super(message);
    }
}
