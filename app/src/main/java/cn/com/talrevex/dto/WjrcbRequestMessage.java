/*
 * Jackson XML maps this to a Message root holding a Head element and a Body element. The body's
 * type is the type argument each caller picks.
 */
package cn.com.talrevex.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@JacksonXmlRootElement(localName = "Message")
public class WjrcbRequestMessage<T> implements Serializable {
    private static final long serialVersionUID = -5460927849995139410L;

    @JacksonXmlProperty(localName = "Head")
    private WjrcbRequestMessageHead head;

    @JacksonXmlProperty(localName = "Body")
    private T body;
}
