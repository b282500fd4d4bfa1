/*
 * Holds nine string settings as a mutable bean with one plain getter and setter each. There is no
 * constructor, default or check, so every field stays null until its setter runs, and callers must
 * fill every value they later read.
 */
package cn.com.talrevex.vo.union;

public class UnionJiDianConfig {
    private String appId;
    //唯一标示符
    private String miniAppId;
    //发送用户类型
    private String sendUserIdType;
    //来源标示
    private String businessType;
    //系统标识
    private String sysId;

    /**
     * 渠道标示
     **/
    private String getSource;
    //密钥
    private String transDigest;
    private String descCode;
    private String inMode;

    public String getMiniAppId() {
        return miniAppId;
    }

    public void setMiniAppId(String miniAppId) {
        this.miniAppId = miniAppId;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    /**
     * Because the field itself is named getSource, the accessor repeats the prefix, and bean-based
     * mapping sees the property as getSource rather than source.
     */
    public String getGetSource() {
        return getSource;
    }

    /**
     * Renaming the field or these accessors changes that property name for any binding that relies
     * on it.
     */
    public void setGetSource(String getSource) {
        this.getSource = getSource;
    }

    public String getTransDigest() {
        return transDigest;
    }

    public void setTransDigest(String transDigest) {
        this.transDigest = transDigest;
    }

    public String getDescCode() {
        return descCode;
    }

    public void setDescCode(String descCode) {
        this.descCode = descCode;
    }

    public String getInMode() {
        return inMode;
    }

    public void setInMode(String inMode) {
        this.inMode = inMode;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Null or empty input is stored as given.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSendUserIdType() {
        return sendUserIdType;
    }

    public void setSendUserIdType(String sendUserIdType) {
        this.sendUserIdType = sendUserIdType;
    }
}
