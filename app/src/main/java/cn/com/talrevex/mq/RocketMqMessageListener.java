/*
 * Consumes RocketMQ messages concurrently and hands each one to the service for its topic.
 * consumePerMessage compares the topic with names from RocketMQTopicConstant and decodes the body
 * the way that topic needs: UTF-8 text, a DTO decode from raw bytes, JSON, or gzip then JSON.
 * consumeMessage walks the batch in order and returns RECONSUME_LATER as soon as a message has an
 * unknown topic or a handler throws, so the broker delivers it again. Otherwise the whole batch is
 * acknowledged.
 */
package cn.com.talrevex.mq;

import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.mq.EmailMsg;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.api.tools.GZIPCompressUtil;
import cn.com.talrevex.crecord.message.CrecordAsyncHttp;
import cn.com.talrevex.mq.dinghandler.SendDingMsgHelper;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.orderstatus.OrderStatusPushHttp;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.service.DevAppTrustConfService;
import cn.com.talrevex.service.EmailService;
import cn.com.talrevex.service.impl.TalrevexVirtualConsumeManager;
import cn.com.talrevex.thirdparty.dto.NotifyQueueDto;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;
import cn.com.talrevex.thirdparty.mq.msg.ValidatePrizeTagMsg;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * mq消费类，按topic分发消息
 */
@Component("bootRocketMqMessageListener")
public class RocketMqMessageListener implements MessageListenerConcurrently {

    private static Logger logger = LoggerFactory.getLogger(RocketMqMessageListener.class);
    @Autowired
    private DevAppTrustConfService devAppTrustConfService;
    @Autowired
    private RocketMQTopicConstant rocketMQTopicConstant;
    @Autowired
    private CrecordAsyncHttp crecordAsyncHttp;
    @Autowired
    private OrderStatusPushHttp orderStatusPushHttp;
    @Autowired
    private CreditsService creditsService;
    @Autowired
    private EmailService emailService;
    @Autowired
    private NotifyService notifyService;
    @Autowired
    private SendDingMsgHelper sendDingMsgHelper;
    @Autowired
    private TalrevexVirtualConsumeManager talrevexVirtualConsumeManager;

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        // Keeps the last non-null message handled so the catch block can log its topic and body.
        MessageExt lastMessage = null;
        try {
            for (MessageExt message : msgs) {
                // A null entry is only logged and skipped, and it does not stop the batch from
                // being acknowledged.
                if (null == message) {
                    if (null != context && null != context.getMessageQueue()) {
                        logger.info("消费消息异常,message为空 {}", context.getMessageQueue().getTopic());
                    } else {
                        logger.info("消费消息异常,message为空，队列也为空");
                    }
                    continue;
                }
                lastMessage = message;
                String topic = message.getTopic();

                boolean isConsumed = consumePerMessage(message, topic);
                // The status covers the whole list, so any messages already handled earlier in
                // this batch come back with it and their handlers run again.
                if (!isConsumed) {
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
            }

        } catch (Exception e) {
            logger.error("消费消息异常,topic:{}, msg:{}", lastMessage.getTopic(), new String(lastMessage.getBody(), Charset.forName("utf-8")), e);
            if (e.getCause() != null) {
                logger.error("消费消息异常,cause:{}", e.getCause());
            }
            //稍后重新投递
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        // Reached only when every non-null message matched a topic and no handler threw; an empty
        // list also ends here.
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    /**
     * 每次消费一条消息
     *
     * @param message
     * @param topic
     */
    private boolean consumePerMessage(MessageExt message, String topic) {
        // Messages with known topics count as consumed once the handler returns without throwing;
        // an exception goes up to consumeMessage and leads to RECONSUME_LATER.
        boolean isConsumed = true;
        // Objects.equals makes an unset topic name simply fail to match instead of throwing.
        if (Objects.equals(rocketMQTopicConstant.getCrecordRequest(), topic)) {
            // Credit-record requests are passed on as UTF-8 text for asynchronous submission.
            String body = new String(message.getBody(), Charset.forName("utf-8"));
            crecordAsyncHttp.asyncSubmit(body);
        } else if (Objects.equals(rocketMQTopicConstant.getSubCredits(), topic)) {
            // These topics hand the raw bytes to each DTO's own decode method.
            creditsService.subCredits(SubCreditsMsgDto.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getNotifyDeveloper(), topic)) {
            creditsService.notifyDeveloper(NotifyDeveloperMsg.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getAddCredits(), topic)) {
            creditsService.addCredits(AddCreditsMsgDto.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getVirtualExchange(), topic)) {
            creditsService.virtualExchange(VirtualMsgDto.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getValidatePrizeTag(), topic)) {
            devAppTrustConfService.sendDevPrizeTagMsg(ValidatePrizeTagMsg.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getSendEmail(), topic)) {
            emailService.sendEmail(EmailMsg.decode(message.getBody()));
        } else if (Objects.equals(rocketMQTopicConstant.getNotifyQueue(), topic)) {
            // Notify-queue bodies are gzip-compressed, unlike the other topics.
            doNotify(message);
        } else if (Objects.equals(rocketMQTopicConstant.getDingMessage(), topic)) {
            sendDingMsgHelper.handleMqMessage(message);
        } else if (Objects.equals(rocketMQTopicConstant.getDelayMsg(), topic)) {
            // Delay messages are plain UTF-8 JSON mapped straight to NotifyQueueDO.
            String body = new String(message.getBody(), Charset.forName("utf-8"));
            NotifyQueueDO notifyQueueDO = JSONObject.parseObject(body, NotifyQueueDO.class);
            creditsService.delayMsgNotify(notifyQueueDO);
        } else if (Objects.equals(rocketMQTopicConstant.getTalrevexDirectChargeVirtualTopic(), topic)) {
            /**
             * 兑吧直充虚拟商品处理
             */
            String body = new String(message.getBody(), Charset.forName("utf-8"));
            // The virtual-goods handler gets the body as UTF-8 text.
            talrevexVirtualConsumeManager.handleMqMessage(body);
        } else if (Objects.equals(rocketMQTopicConstant.getOrderStatusPush(), topic)) {
            String body = new String(message.getBody(), Charset.forName("utf-8"));
            // Order status pushes go on as UTF-8 text for asynchronous submission.
            orderStatusPushHttp.asyncSubmit(body);
        } else {
            logger.warn("暂不应该有其他topic被消费, topic:{}, message:{}", topic, message);
            // An unmatched topic makes consumeMessage return RECONSUME_LATER, so such messages are
            // delivered again.
            isConsumed = false;
        }
        return isConsumed;
    }


    private void doNotify(MessageExt message) {
        // The body is unzipped before JSON parsing.
        String body = GZIPCompressUtil.ungzip(message.getBody());
        // A blank body is dropped with no log, and the message still counts as consumed.
        if (StringUtils.isNotBlank(body)) {
            NotifyQueueDto dto = JSONObject.parseObject(body, NotifyQueueDto.class);
            notifyService.notifyFromMq(dto);
        }
    }
}
