package cn.com.talrevex.thirdparty.api;

import cn.com.talrevex.thirdparty.dto.VirtualCurrencyMessage;

/**
 * 扣虚拟货币（RPC）
 */
public interface RemoteVirtualCurrencyService {

    /**
     * 向开发者扣虚拟货币，结果发往 callbackTopic
     */
    void submitSubVirtualCurrency(VirtualCurrencyMessage request, String callbackTopic, String msgTag, String msgKey);
}
