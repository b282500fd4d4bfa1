/*
 * Routes Ding messages consumed from RocketMQ by tag. Each handler puts itself into a static map
 * keyed by its tag, and handleMqMessage looks up the message's tag and passes only the body on.
 * The map is concurrent, so registrations and lookups from consumer threads can overlap.
 */
package cn.com.talrevex.mq.dinghandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 钉钉消息分发：各tag的handler启动时注册进来，按消息的tag交给对应handler处理
 */
@Component
public class SendDingMsgHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(SendDingMsgHelper.class);

    private static final Map<String, SendDingMsgTagIHandler> TAG_HANDLERS = new ConcurrentHashMap<>();

    public static void registerTagHandler(SendDingMsgTagIHandler handler) {
        // A second handler with the same tag replaces the first, and there is no way to remove
        // one.
        TAG_HANDLERS.put(handler.getTag(), handler);
    }

    /**
     * Returns false when no handler is registered for the message's tag; otherwise the handler's
     * result.
     */
    public boolean handleMqMessage(MessageExt message) {
        String tag = message.getTags();
        SendDingMsgTagIHandler handler = tag == null ? null : TAG_HANDLERS.get(tag);
        if (handler == null) {
            LOGGER.warn("no ding msg handler for tag:{}, msgId:{}", tag, message.getMsgId());
            return false;
        }
        return handler.handleMQMessage(message.getBody());
    }
}
