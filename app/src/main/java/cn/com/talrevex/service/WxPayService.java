/*
 * Contract for WxPay string POST and GET calls, either of which may throw BizException.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;

public interface WxPayService {
    String post(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException;

    String get(String url) throws BizException;
}
