/*
 * Fixed set of error codes for the Wanda integration, each pairing a numeric string code with a
 * Chinese message about an authorization or points-query failure.
 */
package cn.com.talrevex.enums.wanda;

public enum WandaErrorCode {
    /**
     * 可接受的错误码或表达的意思
     */
    E1000000("1000000", "授权失败，未知异常"),
    E1000001("1000001", "授权失败，接口返回异常"),
    E1000002("1000002", "授权失败，accessToken获取失败"),
    E1000003("1000003", "查询用户积分失败，responseDomain为空")
    ;


    /**
     * Both values are set once by the constructor and returned unchanged by the getters.
     */
    private final String errorCode;
    private final String errorMsg;

    WandaErrorCode(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
