/*
 * Receives remote requests to deduct virtual currency through a developer's endpoint. It checks
 * the request first and then queues it with SubVirtualCurrencyToDeveloper. A failed check throws
 * CodeException, so nothing is submitted.
 */
package cn.com.talrevex.remoteimpl;

import cn.com.talrevex.biz.credits.SubVirtualCurrencyToDeveloper;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.thirdparty.api.RemoteVirtualCurrencyService;
import cn.com.talrevex.thirdparty.dto.VirtualCurrencyMessage;
import cn.com.talrevex.tool.CodeException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteVirtualCurrencyServiceImpl implements RemoteVirtualCurrencyService{

    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;

    @Autowired
    private SubVirtualCurrencyToDeveloper subVirtualCurrencyToDeveloper;


    @Override
    public void submitSubVirtualCurrency(VirtualCurrencyMessage request, String callbackTopic, String msgTag, String msgKey) {
        validate(request, callbackTopic);
        // The last two arguments are passed as null and 0 for every remote call.
        subVirtualCurrencyToDeveloper.submit(request, callbackTopic, msgTag, msgKey, null, 0);
    }


    /**
     * The checks run in a fixed order, and the first one that fails throws with code "0".
     */
    private void validate(VirtualCurrencyMessage request,  String callbackTopic) throws CodeException {
        //校验必填字段及开发者接口是否繁忙
        if (StringUtils.isEmpty(callbackTopic)) {
            throw new CodeException("0","订阅Topic不能为空");
        }
        if (StringUtils.isEmpty(request.getHttpUrl())) {
            throw new CodeException("0","请求URL不能为空");
        }
        if(request.getAppId() == null) {
            throw new CodeException("0","APPID不能为空");
        }
        // The pool capacity check runs last, so it only sees a non-null appId.
        if (!httpAsyncClientPool.canSubmitToAppPool(request.getAppId())) {
            throw new CodeException("0","开发者接口繁忙, appId: " + request.getAppId());
        }
    }
}
