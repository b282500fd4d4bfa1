package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Head of a request message. The system fields carry a leading "_" as in the response head; the
 * date and time of the request come from the time given to the constructor.
 */
@Setter
@Getter
public class WjrcbRequestMessageHead implements Serializable {
    private static final long serialVersionUID = 3016512431250817713L;

    @JacksonXmlProperty(localName = "_TransactionId")
    private String transactionId;
    @JacksonXmlProperty(localName = "_JnlDate")
    private String jnlDate;
    @JacksonXmlProperty(localName = "_JnlTime")
    private String jnlTime;
    @JacksonXmlProperty(localName = "IdType")
    private String idType;
    @JacksonXmlProperty(localName = "IdNo")
    private String idNo;

    public WjrcbRequestMessageHead(Date time) {
        this.jnlDate = new SimpleDateFormat("yyyyMMdd").format(time);
        this.jnlTime = new SimpleDateFormat("HHmmss").format(time);
    }
}
