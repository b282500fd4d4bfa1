/*
 * Decodes a text message taken from the message queue and passes its token, content and at-all
 * flag to DingService. After injection the bean registers itself with SendDingMsgHelper, which can
 * then route messages by the tag it returns.
 */
package cn.com.talrevex.mq.dinghandler;

import cn.com.talrevex.biz.tool.talrevex.mq.DingTextMessage;
import cn.com.talrevex.biz.tool.talrevex.mq.RocketMqTagEnum;
import cn.com.talrevex.service.DingService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendTextDingMsgTagIHandler implements SendDingMsgTagIHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendTextDingMsgTagIHandler.class);

    @Autowired
    private DingService dingService;

    @PostConstruct
    public void registerTagHandler(){
        // Runs after injection, so dingService is already set when the handler becomes reachable
        // through the helper.
        SendDingMsgHelper.registerTagHandler(this);
    }

    @Override
    public String getTag() {
        return RocketMqTagEnum.THIRDPARTY_DING_TEXT_MSG.getTag();
    }

    @Override
    public boolean handleMQMessage(byte[] message) {
        DingTextMessage requestData = DingTextMessage.decode(message);
        // A failed decode is reported as false, and DingService is not called.
        if(requestData == null){
            LOGGER.warn("DingTextMessage decode failed");
            return false;
        }
        return dingService.sendDingQunMessage(requestData.getDingToken(),requestData.getContent(),requestData.getToAtAll());
    }
}
