/*
 * Contract for sending ding text messages, either to people addressed by email or by ding user id,
 * or to a group chosen by token.
 */
package cn.com.talrevex.service;

import java.util.List;

public interface DingService {
    /**
     * 通过email发送ding消息
     */
    void sendPersonalDingTextMsgByEmail(List<String> emails, String message);

    /**
     * 通过dingUserId列表发送ding消息
     * @param ids 需要保证是ding内部用的用户id,而非应用开发者appid
     */
    void sendPersonalDingTextMsgByDingId(List<String> ids, String message);

    /**
     * 发送群消息
     */
    boolean sendDingQunMessage(String token,String content,boolean isAtAll);

}
