package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.SupplierRequest;

/**
 * Contract for Citic apps: it recognises the app id, then adapts outgoing virtual-goods requests
 * and parses their replies.
 */
public interface CiticApi {

    /**
     * 判断是否是中信应用
     * @param appId 应用id
     * @return
     */
    Boolean isCiticApp(Long appId);

    /**
     * 发送虚拟请求传入的参数处理
     * @param request
     * @return
     */
    SupplierRequest getVirturalRequest(SupplierRequest request);

    /**
     * 发送虚拟请求返回的参数处理
     * @param message
     * @param body
     * @return
     */
    String getVirturalResponse(SupplierRequest message, String body);
}
