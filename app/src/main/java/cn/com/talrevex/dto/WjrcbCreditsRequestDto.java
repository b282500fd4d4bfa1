/*
 * Carries a points deduction to the bank as XML. Jackson's XML module maps each field to the
 * capitalised element name in its annotation, and every value, amounts included, travels as a
 * string.
 */
package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Body of the "PointAdjust" request that deducts a user's points for an exchange.
 */
@Setter
@Getter
public class WjrcbCreditsRequestDto implements Serializable {
    private static final long serialVersionUID = -1650946367017352280L;

    @JacksonXmlProperty(localName = "OrderNum")
    private String orderNum;
    @JacksonXmlProperty(localName = "UserId")
    private String userId;
    @JacksonXmlProperty(localName = "Credits")
    private String credits;
    @JacksonXmlProperty(localName = "Description")
    private String description;
    @JacksonXmlProperty(localName = "OrderType")
    private String orderType;
    /** 面额 **/
    @JacksonXmlProperty(localName = "OrderAmount")
    private String orderAmount;
    /**
     * Kept apart from OrderAmount, the face value. Both are plain strings, so no rounding or
     * number format is applied here.
     */
    @JacksonXmlProperty(localName = "ActualPrice")
    private String actualPrice;
    @JacksonXmlProperty(localName = "Params")
    private String params;
    @JacksonXmlProperty(localName = "Event")
    private String event;
}
