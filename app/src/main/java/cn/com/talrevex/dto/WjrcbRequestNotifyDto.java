package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Body of the "ResultNotify" request that tells the bank how an order ended: status "S" or "F".
 */
@Setter
@Getter
public class WjrcbRequestNotifyDto implements Serializable {
    private static final long serialVersionUID = -8870437466373185924L;

    @JacksonXmlProperty(localName = "BizId")
    private String bizId;
    @JacksonXmlProperty(localName = "Status")
    private String status;
    @JacksonXmlProperty(localName = "UserId")
    private String userId;
    @JacksonXmlProperty(localName = "OrderNum")
    private String orderNum;
}
