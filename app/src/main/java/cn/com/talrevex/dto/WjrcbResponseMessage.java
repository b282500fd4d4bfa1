/*
 * Jackson XML reads a Message root into a response head and a Body of the caller's chosen type.
 * Deserializing it needs that concrete type supplied, since erasure hides T.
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
public class WjrcbResponseMessage<T> implements Serializable {
    private static final long serialVersionUID = -5460927849995139410L;

    @JacksonXmlProperty(localName = "Head")
    private WjrcbResponseMessageHead head;

    @JacksonXmlProperty(localName = "Body")
    private T body;
}
