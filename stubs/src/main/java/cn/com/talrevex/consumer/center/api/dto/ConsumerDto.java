// Stand-in for the consumer center's ConsumerDto (another service's API, not served by any registry):
// a consumer (user) of a developer's app, with the members talrevex-biz-tool's TalrevexConsumerCookieClient reads.
package cn.com.talrevex.consumer.center.api.dto;

import java.io.Serializable;

public class ConsumerDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long appId;
    private String partnerUserId;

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

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }
}
