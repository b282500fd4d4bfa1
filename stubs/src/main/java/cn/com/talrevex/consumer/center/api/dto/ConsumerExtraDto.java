// Stand-in for the consumer center's ConsumerExtraDto (another service's API, not served by any registry):
// a consumer's extra data, a JSON text (HsbcTool reads its "uid" key) kept per consumer id.
package cn.com.talrevex.consumer.center.api.dto;

import java.io.Serializable;

public class ConsumerExtraDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long consumerId;
    private String json;

    public Long getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
