/*
 * Sends messages through the producer and detects repeats of a business id and type pair by
 * inserting a row: an insert that succeeds means first seen, and a duplicate-key failure means
 * seen before. The two methods share no state and can be called in any order.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.dao.MessageUniqueCheckDAO;
import cn.com.talrevex.domain.MessageUniqueCheckDO;
import cn.com.talrevex.mq.RocketMQMsgProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * 消息发送与消息去重
 */
@Service
public class MessageService {
    private static final Logger LOG = LoggerFactory.getLogger(MessageService.class);

    @Autowired
    private RocketMQMsgProducer rocketMQMsgProducer;
    @Autowired
    private MessageUniqueCheckDAO messageUniqueCheckDAO;

    /**
     * 发送消息，发送失败时由RocketMQMsgProducer异步重试
     */
    public void sendMsg(String topic, String tag, String key, String body) {
        // The last two producer arguments are fixed here, so every send from this service uses the
        // same options.
        rocketMQMsgProducer.sendMsg(topic, tag, key, body, false, null);
    }

    /**
     * Returns true the first time a bizId and type pair is seen, false when it was already taken.
     */
    public boolean messageUniqueCheck(String bizId, String type) {
        MessageUniqueCheckDO uniqueDO = new MessageUniqueCheckDO();
        uniqueDO.setBizId(bizId);
        uniqueDO.setType(type);
        try {
            // Only DuplicateKeyException counts as a repeat. Any other failure of the insert
            // propagates, so a database error reaches the caller instead of being read as an
            // already-seen message.
            messageUniqueCheckDAO.insert(uniqueDO);
            return true;
        } catch (DuplicateKeyException e) {
            LOG.warn("重复消息, bizId:{}, type:{}", bizId, type);
            return false;
        }
    }
}
