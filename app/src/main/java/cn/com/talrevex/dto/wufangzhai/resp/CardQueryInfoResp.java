/*
 * Nests the two parts of the reply. Either part is null when the reply lacks it, and nothing here
 * fills a default.
 */
package cn.com.talrevex.dto.wufangzhai.resp;

import java.io.Serializable;

/**
 * Reply of the card query: the card with its points, and the member who holds it.
 */
public class CardQueryInfoResp implements Serializable {
    private static final long serialVersionUID = 2518436412780213327L;

    private CardQueryCardInfo card;

    private Membership membership;

    public CardQueryCardInfo getCard() {
        return card;
    }

    public void setCard(CardQueryCardInfo card) {
        this.card = card;
    }

    public Membership getMembership() {
        return membership;
    }

    public void setMembership(Membership membership) {
        this.membership = membership;
    }

    /**
     * Static nested, so the JSON mapper can build it without an outer instance. Only mobile is
     * mapped from the member record.
     */
    public static class Membership implements Serializable {
        private static final long serialVersionUID = -1287203614460741935L;

        private String mobile;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
    }
}
