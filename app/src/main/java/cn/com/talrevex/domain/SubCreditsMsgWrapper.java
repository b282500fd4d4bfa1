package cn.com.talrevex.domain;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;

/**
 * A deduction message from MQ with the URL the request goes to. The URL starts as the message's own
 * and the partner APIs may rewrite it here, leaving the message's URL as it came.
 */
public class SubCreditsMsgWrapper implements CreditsRequest {

    private SubCreditsMsgDto subCreditsMsg;

    private String httpUrl;

    public SubCreditsMsgWrapper(SubCreditsMsgDto subCreditsMsg) {
        this.subCreditsMsg = subCreditsMsg;
        this.httpUrl = subCreditsMsg.getHttpUrl();
    }

    public SubCreditsMsgDto getSubCreditsMsg() {
        return subCreditsMsg;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }
}
