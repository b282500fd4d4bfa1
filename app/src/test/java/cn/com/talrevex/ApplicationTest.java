package cn.com.talrevex;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import cn.com.talrevex.mq.RocketMQTopicConstant;

@SpringBootTest
class ApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsWithTheProgramsBeans() {
        assertNotNull(context.getBean(RocketMQTopicConstant.class).getSubCredits());
    }
}
