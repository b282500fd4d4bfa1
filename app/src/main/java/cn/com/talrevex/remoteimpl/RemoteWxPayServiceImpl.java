/*
 * Exposes WxPayService through the RemoteWxPayService contract as a Spring REST controller. Each
 * method passes its arguments unchanged to the injected service and returns its string, letting
 * BizException propagate to the caller.
 */
package cn.com.talrevex.remoteimpl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.service.WxPayService;
import cn.com.talrevex.thirdparty.api.RemoteWxPayService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteWxPayServiceImpl implements RemoteWxPayService {
    @Autowired
    private WxPayService wxPayService;

    @Override
    public String post(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException {
        return wxPayService.post(url, requestStr, useKey, apiCert, mchId);
    }

    @Override
    public String get(String url) throws BizException {
        return wxPayService.get(url);
    }
}
