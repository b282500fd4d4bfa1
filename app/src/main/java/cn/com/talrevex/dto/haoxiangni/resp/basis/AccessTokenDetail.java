/*
 * A plain holder: nothing here compares expiredTime with the clock, so a caller deciding whether
 * to reuse the token must make that check. Both fields stay null until set.
 */
package cn.com.talrevex.dto.haoxiangni.resp.basis;

import java.util.Date;

/**
 * An access token and the time it expires.
 */
public class AccessTokenDetail {

    private String accessToken;

    private Date expiredTime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }
}
