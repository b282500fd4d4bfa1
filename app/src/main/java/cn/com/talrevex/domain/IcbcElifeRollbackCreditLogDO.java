package cn.com.talrevex.domain;

/**
 * Credit rollback record of one order of one app; appId and orderNum together find it.
 */
public class IcbcElifeRollbackCreditLogDO {

    private Long id;

    private Long appId;

    private String orderNum;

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

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }
}
