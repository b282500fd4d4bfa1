/*
 * Contract for handlers that process raw queue message bytes carrying one tag.
 */
package cn.com.talrevex.mq.dinghandler;

public interface SendDingMsgTagIHandler {

    //返回当前handler支持的tag
    String getTag();

    //具体的消息处理方式
    boolean handleMQMessage(byte[] message);

}
