package cn.com.talrevex.biz.tool.talrevex.dto;

import java.io.Serializable;

/**
 * 用户登录 cookie 中的用户信息 (written as JSON into the encrypted login cookies)
 */
public class ConsumerCookieDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long appId;
    private Long cid;
    private String partnerUserId;
    /**
     * login time, in milliseconds
     */
    private long time;
    /**
     * true for a login from commercial, kept for about 10 years
     */
    private boolean forEver;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isForEver() {
        return forEver;
    }

    public void setForEver(boolean forEver) {
        this.forEver = forEver;
    }
}
