/*
 * Spring configuration holding the topic name read from the notify.topic.crecord.requset property,
 * exposed through a getter and a setter.
 */
package cn.com.talrevex.message;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueueConfig {

    @Value("${notify.topic.crecord.requset}")
    private String crecordRequest;

    public String getCrecordRequest() {
        return crecordRequest;
    }

    public void setCrecordRequest(String crecordRequest) {
        this.crecordRequest = crecordRequest;
    }
}
