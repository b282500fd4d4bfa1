package cn.com.talrevex.domain;

/**
 * One HTTP message to a developer (add credits, credits record, order status push), kept from before
 * it is sent until it is answered or its retries run out. offset is the number of seconds from now to
 * the next try, as HttpRetryRulesService.getNextSecond gives it.
 */
public class HttpMessageDO {

    private Long id;

    private Long appId;

    private String bizType;

    /** JSON of the message's parameters **/
    private String bizParams;

    /** attempts made so far, 0 for a new row **/
    private Integer number;

    private Integer offset;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizParams() {
        return bizParams;
    }

    public void setBizParams(String bizParams) {
        this.bizParams = bizParams;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
