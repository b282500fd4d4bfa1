package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Body of the reply to a deduction: status "S" on success, the bank's serial number and the user's
 * points left.
 */
@Setter
@Getter
public class WjrcbCreditsResultDto implements Serializable {
    private static final long serialVersionUID = 5245066411947711410L;

    @JacksonXmlProperty(localName = "Status")
    private String status;
    @JacksonXmlProperty(localName = "TransSeq")
    private String transSeq;
    @JacksonXmlProperty(localName = "Credits")
    private String credits;
}
