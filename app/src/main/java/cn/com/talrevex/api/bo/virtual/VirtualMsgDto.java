package cn.com.talrevex.api.bo.virtual;

import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.JsonTool;

import java.nio.charset.StandardCharsets;

/**
 * MQ虚拟商品兑换消息：经开发者接口兑换虚拟商品，即 domain.SupplierRequest，结果发往 callbackTopic
 */
public class VirtualMsgDto extends SupplierRequest {
    private static final long serialVersionUID = 1L;

    private String callbackTopic;
    private String callbackTag;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static VirtualMsgDto decode(byte[] body) {
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), VirtualMsgDto.class);
    }

    public String getCallbackTopic() {
        return callbackTopic;
    }

    public void setCallbackTopic(String callbackTopic) {
        this.callbackTopic = callbackTopic;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    public void setCallbackTag(String callbackTag) {
        this.callbackTag = callbackTag;
    }
}
