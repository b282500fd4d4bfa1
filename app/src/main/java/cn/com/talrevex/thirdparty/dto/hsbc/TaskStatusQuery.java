/*
 * Pairs partnerUserId, a String, with talrevexAppId, a Long; each is set separately and either may
 * be null.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import java.io.Serializable;

/**
 * 汇丰任务状态查询的参数
 */
public class TaskStatusQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String partnerUserId;
    private Long talrevexAppId;

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public Long getTalrevexAppId() {
        return talrevexAppId;
    }

    public void setTalrevexAppId(Long talrevexAppId) {
        this.talrevexAppId = talrevexAppId;
    }
}
