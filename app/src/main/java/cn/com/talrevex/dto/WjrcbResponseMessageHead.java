/*
 * Holds the three head elements of a response, bound by Jackson XML. Each Java field name differs
 * from its underscore-prefixed XML element name.
 */
package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Setter
@Getter
public class WjrcbResponseMessageHead implements Serializable {
    private static final long serialVersionUID = 868925201324163641L;

    /**
     * The XML element is _OTSJnlNo, but Java code reads it through getBizId and setBizId.
     */
    @JacksonXmlProperty(localName = "_OTSJnlNo")
    private String bizId;
    @JacksonXmlProperty(localName = "_RejCode")
    private String rejCode;
    @JacksonXmlProperty(localName = "_RejMsg")
    private String rejMsg;
}
