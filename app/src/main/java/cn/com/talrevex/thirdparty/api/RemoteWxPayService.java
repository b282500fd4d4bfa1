package cn.com.talrevex.thirdparty.api;

import cn.com.talrevex.boot.exception.BizException;

/**
 * 微信支付接口代理（RPC）
 */
public interface RemoteWxPayService {

    /**
     * POST requestStr 到 url，useKey、apiCert、mchId 为商户证书参数
     */
    String post(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException;

    /**
     * GET url
     */
    String get(String url) throws BizException;
}
