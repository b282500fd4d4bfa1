/*
 * Mutable holder for the outcome of a supplier call: success and fail flags, the supplier's
 * business id and raw body, three error texts and an optional throwable, all read and written
 * through plain accessors.
 */
package cn.com.talrevex.biz.alipay.domain;

public class AlipayOfficialResponse {

    /**
     * Both flags start false and each has its own setter, so both, either or neither can be true.
     */
    private boolean success = false;
    private boolean fail = false;
    private String supplierBizId;
    private String supplierBody;

    /**
     * Three separate error texts, none derived from another or from throwable.
     */
    private String error4Admin;
    private String error4Developer;
    private String error4Consumer;

    /**
     * Kept alongside the error texts; no accessor here fills one from the other.
     */
    private Throwable throwable;

    public boolean isSuccess() {
        return success;
    }

    public boolean isFail() {
        return fail;
    }

    public String getSupplierBizId() {
        return supplierBizId;
    }

    public String getSupplierBody() {
        return supplierBody;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public void setSupplierBizId(String supplierBizId) {
        this.supplierBizId = supplierBizId;
    }

    public void setSupplierBody(String supplierBody) {
        this.supplierBody = supplierBody;
    }

    public String getError4Admin() {
        return error4Admin;
    }

    public String getError4Developer() {
        return error4Developer;
    }

    public String getError4Consumer() {
        return error4Consumer;
    }

    public void setError4Admin(String error4Admin) {
        this.error4Admin = error4Admin;
    }

    public void setError4Developer(String error4Developer) {
        this.error4Developer = error4Developer;
    }

    public void setError4Consumer(String error4Consumer) {
        this.error4Consumer = error4Consumer;
    }
}
