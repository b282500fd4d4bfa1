package cn.com.talrevex.biz.alipay.domain;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Log row of one alipay transfer batch: inserted empty before the batch is sent, then updated by id
 * with the batch number, its orders, the request and the reply.
 */
public class AlipayBatchLogDO {

    private Long id;

    private String batchNo;

    /** order numbers of the batch, joined by "," **/
    private String allOrderNums;

    private String requestUrl;

    private String response;

    private Date gmtCreate;

    private Date gmtModified;

    /**
     * A new row: with init, both times are set to now.
     */
    public AlipayBatchLogDO(boolean init) {
        if (init) {
            gmtCreate = new Date();
            gmtModified = gmtCreate;
        }
    }

    /**
     * An update of the row with this id.
     */
    public AlipayBatchLogDO(Long id) {
        this.id = id;
        gmtModified = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getAllOrderNums() {
        return allOrderNums;
    }

    public void setAllOrderNums(List<String> allOrderNums) {
        this.allOrderNums = allOrderNums == null ? null : StringUtils.join(allOrderNums, ",");
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public Date getGmtModified() {
        return gmtModified;
    }
}
