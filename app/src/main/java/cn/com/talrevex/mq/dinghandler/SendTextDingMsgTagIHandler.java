/*
 * Decodes a DingTalk text message from a RocketMQ message body and hands its token, content and
 * at-all flag to DingService's group send. After construction the handler registers itself with
 * SendDingMsgHelper, and getTag returns its tag from RocketMqTagEnum.
 */
package cn.com.talrevex.mq.dinghandler;

import cn.com.talrevex.api.bo.mq.DingTextMessage;
import cn.com.talrevex.api.enums.mq.RocketMqTagEnum;
import cn.com.talrevex.service.DingService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Function: 处理钉钉text消息的mq消息，解码后发送至钉钉群
 */
@Component
public class SendTextDingMsgTagIHandler implements SendDingMsgTagIHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(SendTextDingMsgTagIHandler.class);

	@Autowired
	private DingService dingService;

	@PostConstruct
	public void registerTagHandler() {
		SendDingMsgHelper.registerTagHandler(this);
	}

	@Override
	public String getTag() {
		return RocketMqTagEnum.THIRDPARTY_DING_TEXT_MSG.getTag();
	}


	@Override
	public boolean handleMQMessage(byte[] mqMessage) {
		DingTextMessage textMessage = DingTextMessage.decode(mqMessage);
		// A failed decode is logged and reported as false, and nothing is sent.
		if (textMessage == null) {
			LOGGER.warn("DingTextMessage decode failed");
			return false;
		}
		// The send's boolean result becomes the handling result.
		return dingService.sendDingQunMessage(textMessage.getDingToken(), textMessage.getContent(),
				textMessage.getToAtAll());
	}

}
