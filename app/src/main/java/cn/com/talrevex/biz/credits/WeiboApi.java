/*
 * Splits a request URL at its first "?" and keeps the part before it as the URL. The query string
 * goes into a map of auth parameters through AssembleTool.getUrlParams. Each method changes the
 * object it is given in place and returns that same object. All but getVirtualRequest also set an
 * HTTP type. The service holds no state, so calls can come in any order.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 将请求url中的查询参数拆分为请求参数
 *
 */
@Service
public class WeiboApi {


    /**
     * Sets the URL, the auth params and the string type "post" on the given message.
     */
    public CreditsMessage getSubCreditsMessage(CreditsMessage request) {
        String url = request.getHttpUrl();
        String host = StringUtils.substringBefore(url, "?");
        request.setHttpUrl(host);
        String params = StringUtils.substringAfter(url, "?");
        Map<String, String> crediMap = AssembleTool.getUrlParams(params);
        request.setAuthParams(crediMap);
        request.setHttpType("post");
        return request;
    }

    /**
     * Same split. The params and the http type go onto the wrapped sub-credits message, while the
     * URL stays on the wrapper.
     */
    public SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper subCreditsMsgWrapper) {
        String url = subCreditsMsgWrapper.getHttpUrl();
        String host = StringUtils.substringBefore(url, "?");
        subCreditsMsgWrapper.setHttpUrl(host);
        String params = StringUtils.substringAfter(url, "?");
        Map<String, String> authPqrams = AssembleTool.getUrlParams(params);
        // getSubCreditsMsg() must not return null here, or this call throws.
        subCreditsMsgWrapper.getSubCreditsMsg().setAuthParams(authPqrams);
        // The wrapped message takes a numeric type, unlike the string "post" used by the other
        // methods.
        subCreditsMsgWrapper.getSubCreditsMsg().setHttpType(2);
        return subCreditsMsgWrapper;
    }


    /**
     * 将url 拆分成 get请求的参数列表
     */
    public CreditsMessageDto getAddCreditsMessage(CreditsMessageDto creditsMessage) {
        // Same split as getSubCreditsMessage.
        String url = creditsMessage.getHttpUrl();
        String host = StringUtils.substringBefore(url, "?");
        creditsMessage.setHttpUrl(host);
        String params = StringUtils.substringAfter(url, "?");
        Map<String, String> authParams = AssembleTool.getUrlParams(params);
        creditsMessage.setAuthParams(authParams);
        creditsMessage.setHttpType("post");
        return creditsMessage;
    }

    /**
     * Same split, but the http type is left as it was.
     */
    public SupplierRequest getVirtualRequest(SupplierRequest supplierRequest) {
        // A null URL stays null.
        String httpUrl=supplierRequest.getHttpUrl();
        String host = StringUtils.substringBefore(httpUrl, "?");
        supplierRequest.setHttpUrl(host);
        String params = StringUtils.substringAfter(httpUrl, "?");
        Map<String, String> authParams = AssembleTool.getUrlParams(params);
        supplierRequest.setAuthParams(authParams);
        return supplierRequest;
    }

}
