/*
 * Plain holder for three message-queue routing values: topic, tag and message key. The getters and
 * setters do no checks, so any of the three may be null. Nothing ties the fields together.
 */
package cn.com.talrevex.dto.virtualsupplierprocess;

public class MqInfo {

    /**开发商向开发商库掉单MQ的topic**/
    private String mqCallbackTopic;

    /**开发商向开发商库掉单MQ的Tag**/
    private String mqTag;

    /**开发商向开发商库掉单MQ的MsgKey**/
    private String mqMsgKey;

    public String getMqCallbackTopic() {
        return mqCallbackTopic;
    }

    /**
     * Stores the value as given. Callers must set each field they intend to read back.
     */
    public void setMqCallbackTopic(String mqCallbackTopic) {
        this.mqCallbackTopic = mqCallbackTopic;
    }

    public String getMqTag() {
        return mqTag;
    }

    public void setMqTag(String mqTag) {
        this.mqTag = mqTag;
    }

    public String getMqMsgKey() {
        return mqMsgKey;
    }

    public void setMqMsgKey(String mqMsgKey) {
        this.mqMsgKey = mqMsgKey;
    }

}
