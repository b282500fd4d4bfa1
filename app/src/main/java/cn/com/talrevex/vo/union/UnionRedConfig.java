/*
 * Carries a red packet campaign's identifiers, sending mode and validity window for one app and
 * business type, all as plain strings; nothing here converts, checks or defaults the values, so
 * readers must handle nulls and formats themselves.
 */
package cn.com.talrevex.vo.union;

/**
 * One app's red packet settings for one business type, an entry of the
 * unionred.miniAppConfigs JSON array. Plain holder: every field stays null until set.
 */
public class UnionRedConfig {
    //应用appId
    private String appId;
    //业务类型编码
    private String businessType;
    //小程序appId
    private String miniAppId;
    //发送用户类型 openId/mobile
    private String sendUserIdType;
    //机构id
    private String insAcctId;
    //营销计划id
    private String pointId;
    //流水摘要描述
    private String transDigest;
    //营销业务活动ID
    private String campaignId;
    //营销业务活动名称
    private String campaignName;
    private String remark;
    //有效期起止
    private String validBeginTs;
    /**
     * The start and end stay raw text, so their format and time zone are up to the reader, and
     * nothing checks that the end comes after the start.
     */
    private String validEndTs;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getMiniAppId() {
        return miniAppId;
    }

    public void setMiniAppId(String miniAppId) {
        this.miniAppId = miniAppId;
    }

    public String getSendUserIdType() {
        return sendUserIdType;
    }

    public void setSendUserIdType(String sendUserIdType) {
        this.sendUserIdType = sendUserIdType;
    }

    public String getInsAcctId() {
        return insAcctId;
    }

    public void setInsAcctId(String insAcctId) {
        this.insAcctId = insAcctId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getTransDigest() {
        return transDigest;
    }

    public void setTransDigest(String transDigest) {
        this.transDigest = transDigest;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getValidBeginTs() {
        return validBeginTs;
    }

    public void setValidBeginTs(String validBeginTs) {
        this.validBeginTs = validBeginTs;
    }

    public String getValidEndTs() {
        return validEndTs;
    }

    public void setValidEndTs(String validEndTs) {
        this.validEndTs = validEndTs;
    }
}
