package cn.com.talrevex.mq;

import org.springframework.stereotype.Component;

/**
 * 声明mq的tag，方便统一查阅
 */
@Component
public class RocketMqTagConstant {

    /**
     * 兑吧虚拟商品消息的tag，需与声明方一致
     */
    public static final String TALREVEX_VIRTUAL_TAG = "talrevex-virtual";



}
