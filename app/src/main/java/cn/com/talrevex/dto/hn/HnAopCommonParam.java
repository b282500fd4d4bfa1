/*
 * Gathers the twelve values of a single call to the partner platform in one mutable bean. Every
 * field starts null and has only a plain getter and setter. No default, check or signing happens
 * here, so a field left unset stays null in whatever is signed and sent.
 */
package cn.com.talrevex.dto.hn;

/**
 * Common parameters of one call to the partner's open platform: all but signKey and hnaopAddress are
 * sent; signKey signs them and hnaopAddress is where they go.
 */
public class HnAopCommonParam {

    private String method;

    private String format;

    private String appId;

    private String operId;

    private String accessToken;

    private String busiSerial;

    private String version;

    private String openId;

    private String regionId;

    private String content;

    /**
     * signKey and hnaopAddress have getters like the sent fields. Any code that turns the whole
     * bean into request parameters has to leave these two out by name.
     */
    private String signKey;

    private String hnaopAddress;

    public String getMethod() {
        return method;
    }

    /**
     * Each setter replaces the value without a check. A bean reused for a second call keeps every
     * field of the first call that is not set again.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBusiSerial() {
        return busiSerial;
    }

    public void setBusiSerial(String busiSerial) {
        this.busiSerial = busiSerial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getHnaopAddress() {
        return hnaopAddress;
    }

    public void setHnaopAddress(String hnaopAddress) {
        this.hnaopAddress = hnaopAddress;
    }
}
