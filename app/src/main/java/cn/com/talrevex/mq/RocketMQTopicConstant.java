/*
 * Spring configuration bean that reads twelve RocketMQ topic names from properties and exposes
 * each one through a getter for producers and consumers to use. No @Value has a default, so each
 * key must resolve in the environment. A value changed in configuration takes effect only when
 * this bean is built again.
 */
package cn.com.talrevex.mq;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RocketMQTopicConstant {

    /**
     * The property key is spelled "requset" and must match that spelling in configuration. It is
     * also the only key here under "notify." rather than "rocketmq.".
     */
    @Value("${notify.topic.crecord.requset}")
    private String crecordRequest;

    @Value("${rocketmq.topic.3rdparty.subcredits}")
    private String subCredits;

    @Value("${rocketmq.topic.3rdparty.addcredits}")
    private String addCredits;

    @Value("${rocketmq.topic.3rdparty.notifydeveloper}")
    private String notifyDeveloper;

    /**
     * The field and getter say "Tag", but the value comes from the key ending in
     * "validateprizemark".
     */
    @Value("${rocketmq.topic.3rdparty.validateprizemark}")
    private String validatePrizeTag;

    @Value("${rocketmq.topic.3rdparty.sendemail}")
    private String sendEmail;

    @Value("${rocketmq.topic.3rdparty.notifyQueue}")
    private String notifyQueue;

    @Value("${rocketmq.topic.3rdparty.sendDingMsg}")
    private String dingMessage;

    @Value("${rocketmq.topic.3rdparty.virtualexchange}")
    private String virtualExchange;

    @Value("${rocketmq.topic.3rdparty.delaymsg}")
    private String delayMsg;

    /**
     * Read from the "directchargevirtual" key and exposed through
     * getTalrevexDirectChargeVirtualTopic.
     */
    @Value("${rocketmq.topic.3rdparty.directchargevirtual}")
    private String talrevexDirectChargeVirtualTopic;

    @Value("${rocketmq.topic.3rdparty.orderstatuspush}")
    private String orderStatusPush;

    /**
     * The getters return the injected strings unchanged, and they return null if the bean is used
     * before injection.
     */
    public String getSubCredits() {
        return subCredits;
    }

    public String getAddCredits() {
        return addCredits;
    }

    public String getCrecordRequest() {
        return crecordRequest;
    }

    public String getNotifyDeveloper() {
        return notifyDeveloper;
    }

    public String getValidatePrizeTag() {
        return validatePrizeTag;
    }

    public String getSendEmail() {
        return sendEmail;
    }

    public String getNotifyQueue() {
        return notifyQueue;
    }

    public String getDingMessage() {
        return dingMessage;
    }

    public String getVirtualExchange() {
        return virtualExchange;
    }

    public String getDelayMsg() {
        return delayMsg;
    }

    public String getTalrevexDirectChargeVirtualTopic() {
        return talrevexDirectChargeVirtualTopic;
    }

    public String getOrderStatusPush() {
        return orderStatusPush;
    }
}
