package cn.com.talrevex.thirdparty.api.tailong;

import java.util.Map;

/**
 * 泰隆银行（RPC）
 */
public interface RemoteTaiLongService {

    /**
     * 加密、签名后调用泰隆银行服务 serviceId，返回验签解密后的响应报文
     */
    String getCustomVirtualResult(Map<String, String> paramMap, Map<String, String> headerMap, String serviceId);

    /**
     * 解密泰隆银行的报文
     */
    String getProjectId(String body);
}
