// Stand-in for the developer center's DomainConfigDto (another service's API, not served by any registry):
// the hosts an app's pages are served from, each written as "//host".
package cn.com.talrevex.developer.center.api.domain.dto;

import java.io.Serializable;

public class DomainConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String homeDomain;
    private String activityDomain;
    private String tradeDomain;
    private String goodsDomain;
    private String seckillDomain;
    private String embedDomain;
    private String cdnDomain;

    public String getHomeDomain() {
        return homeDomain;
    }

    public void setHomeDomain(String homeDomain) {
        this.homeDomain = homeDomain;
    }

    public String getActivityDomain() {
        return activityDomain;
    }

    public void setActivityDomain(String activityDomain) {
        this.activityDomain = activityDomain;
    }

    public String getTradeDomain() {
        return tradeDomain;
    }

    public void setTradeDomain(String tradeDomain) {
        this.tradeDomain = tradeDomain;
    }

    public String getGoodsDomain() {
        return goodsDomain;
    }

    public void setGoodsDomain(String goodsDomain) {
        this.goodsDomain = goodsDomain;
    }

    public String getSeckillDomain() {
        return seckillDomain;
    }

    public void setSeckillDomain(String seckillDomain) {
        this.seckillDomain = seckillDomain;
    }

    public String getEmbedDomain() {
        return embedDomain;
    }

    public void setEmbedDomain(String embedDomain) {
        this.embedDomain = embedDomain;
    }

    public String getCdnDomain() {
        return cdnDomain;
    }

    public void setCdnDomain(String cdnDomain) {
        this.cdnDomain = cdnDomain;
    }
}
