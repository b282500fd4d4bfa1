package cn.com.talrevex.api.bo.addcredits;

import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.JsonTool;

import java.nio.charset.StandardCharsets;

/**
 * MQ加积分消息，即 thirdparty.dto.CreditsMessageDto（加积分请求以后者的形式存储和重试）
 */
public class AddCreditsMsgDto extends CreditsMessageDto {
    private static final long serialVersionUID = 1L;

    /**
     * Reads a message body: UTF-8 JSON of this class. Returns null for an empty or unreadable body.
     */
    public static AddCreditsMsgDto decode(byte[] body) {
        return body == null ? null : JsonTool.jsonToObject(new String(body, StandardCharsets.UTF_8), AddCreditsMsgDto.class);
    }
}
