package cn.com.talrevex.mq;

/**
 * MQ发送结果回调，由RocketMQMsgProducer在发送成功或重试用尽后调用
 */
public interface MqSentCallback {

    //发送成功
    void onSuccess();

    //重试后依旧失败
    void onFail();
}
