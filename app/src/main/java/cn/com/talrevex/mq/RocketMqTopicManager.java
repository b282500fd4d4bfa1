/*
 * Holds the topic name for virtual-goods callback messages, read from
 * rocket.topic.talrevex.virtual.callback. Because the bean is refresh-scoped, a configuration
 * refresh reloads the value, and the setter can replace it directly.
 */
package cn.com.talrevex.mq;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * mq的topic声明类
 */
@Component
@RefreshScope
public class RocketMqTopicManager {

 @Value("${rocket.topic.talrevex.virtual.callback}")
 private String talrevexVirtualNotifyTopic;

 public String getTalrevexVirtualNotifyTopic() {
  return talrevexVirtualNotifyTopic;
 }

 public void setTalrevexVirtualNotifyTopic(String talrevexVirtualNotifyTopic) {
  this.talrevexVirtualNotifyTopic = talrevexVirtualNotifyTopic;
 }

}
