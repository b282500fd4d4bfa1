/*
 * The body of an add-credits request, serialized by fastjson with capitalised keys set through
 * JSONField. It carries a source code, a super id, trace and transaction identifiers, a
 * transaction type and a nested Data object. Data leads on to ZhijiAddCreditsReqData, then
 * ZhijiAddCreditsDataReq, then ZhijiAddCreditsReqPointList.
 */
package cn.com.talrevex.domain;

import com.alibaba.fastjson.annotation.JSONField;

public class ZhijiAddCreditsReqBody {

    /**
     * SourceCode is "TALREVEX" unless it is set. superId below has no JSONField, so it goes out as
     * "superId", lower case unlike its siblings.
     */
    @JSONField(name = "SourceCode")
    private String SourceCode = "TALREVEX";

    // 对接方分配的 SuperId
    private String superId = "YOUR_SUPER_ID";

    /**
     * TraceId and the three Transaction fields have no defaults. Unless they are set they stay
     * null, and fastjson leaves null fields out by default.
     */
    @JSONField(name = "TraceId")
    private String TraceId;
    @JSONField(name = "TransactionNumber")
    private String TransactionNumber;
    /**
     * TransactionTime is a plain String, so the caller formats the time before setting it.
     */
    @JSONField(name = "TransactionTime")
    private String TransactionTime;
    @JSONField(name = "TransactionType")
    private String TransactionType;
    /**
     * Data is null until it is set, in which case the whole points section is left out of the
     * JSON.
     */
    @JSONField(name = "Data")
    private ZhijiAddCreditsReqData Data;

    public String getSourceCode() {
        return SourceCode;
    }

    public void setSourceCode(String sourceCode) {
        SourceCode = sourceCode;
    }

    public String getSuperId() {
        return superId;
    }

    public void setSuperId(String superId) {
        this.superId = superId;
    }

    public String getTraceId() {
        return TraceId;
    }

    public void setTraceId(String traceId) {
        TraceId = traceId;
    }

    public String getTransactionNumber() {
        return TransactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        TransactionNumber = transactionNumber;
    }

    public String getTransactionTime() {
        return TransactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        TransactionTime = transactionTime;
    }

    public String getTransactionType() {
        return TransactionType;
    }

    public void setTransactionType(String transactionType) {
        TransactionType = transactionType;
    }

    public ZhijiAddCreditsReqData getData() {
        return Data;
    }

    public void setData(ZhijiAddCreditsReqData data) {
        Data = data;
    }
}
