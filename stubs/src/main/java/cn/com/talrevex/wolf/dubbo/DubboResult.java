// Stand-in for the maker's remote-call result wrapper (wolf dubbo, not served by any registry):
// a success flag, the result, and the error message of a failed call.
package cn.com.talrevex.wolf.dubbo;

public class DubboResult<T> {

    private final boolean success;
    private final T result;
    private final String msg;

    private DubboResult(boolean success, T result, String msg) {
        this.success = success;
        this.result = result;
        this.msg = msg;
    }

    public static <T> DubboResult<T> successResult(T result) {
        return new DubboResult<>(true, result, null);
    }

    public static <T> DubboResult<T> failResult(String msg) {
        return new DubboResult<>(false, null, msg);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
