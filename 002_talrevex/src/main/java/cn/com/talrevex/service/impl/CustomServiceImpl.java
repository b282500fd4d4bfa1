package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.credits.HeBeiMobileApi;
import cn.com.talrevex.biz.credits.SuningApi;
import cn.com.talrevex.constant.CustomAppConfig;
import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.tool.AssembleTool;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 开发者请求的定制化入口：商户应用走各自的请求和响应，其它应用走标准形式。
 * The isXxx checks ask the merchant's own class where it keeps the merchant's app ids, else
 * CustomAppConfig. Each hook answers the standard form; a hook that builds a whole request answers
 * null for the standard one, which its caller then builds.
 */
@Service
public class CustomServiceImpl implements CustomService {

    @Autowired
    private CustomAppConfig customAppConfig;
    @Autowired
    private HeBeiMobileApi heBeiMobileApi;
    @Autowired
    private SuningApi suningApi;

    @Override
    public boolean isMogujie(Long appId) {
        return customAppConfig.isApp("mogujie", appId);
    }

    @Override
    public boolean isRenrenTv(Long appId) {
        return customAppConfig.isApp("renrenTv", appId);
    }

    @Override
    public boolean isPajk(Long appId) {
        return customAppConfig.isApp("pajk", appId);
    }

    @Override
    public boolean isTaojinbi(Long appId) {
        return customAppConfig.isApp("taojinbi", appId);
    }

    @Override
    public boolean isMobike(Long appId) {
        return customAppConfig.isApp("mobike", appId);
    }

    @Override
    public boolean isFengJin(Long appId) {
        return customAppConfig.isApp("fengJin", appId);
    }

    @Override
    public boolean isSns(Long appId) {
        return customAppConfig.isApp("sns", appId);
    }

    @Override
    public boolean isIqiyi(Long appId) {
        return customAppConfig.isApp("iqiyi", appId);
    }

    @Override
    public boolean isAlisports(Long appId) {
        return customAppConfig.isApp("alisports", appId);
    }

    @Override
    public boolean isYouku(Long appId) {
        return customAppConfig.isApp("youku", appId);
    }

    @Override
    public boolean isTaopiaopiao(Long appId) {
        return customAppConfig.isApp("taopiaopiao", appId);
    }

    @Override
    public boolean isWatsons(Long appId) {
        return customAppConfig.isApp("watsons", appId);
    }

    @Override
    public boolean isYunJi(Long appId) {
        return customAppConfig.isApp("yunJi", appId);
    }

    @Override
    public boolean isBeingmate(Long appId) {
        return customAppConfig.isApp("beingmate", appId);
    }

    @Override
    public boolean isSuning(Long appId) {
        return suningApi.isSuningApp(appId);
    }

    @Override
    public boolean isHeBeiMobile(Long appId) {
        return heBeiMobileApi.isHeBeiMobile(appId);
    }

    @Override
    public CreditsMessage getRequestCredits(CreditsMessage message) {
        return message;
    }

    @Override
    public SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper sub) {
        return sub;
    }

    @Override
    public String getResponseCredits(Long appId, String responseStr) {
        return responseStr;
    }

    @Override
    public String getResponseCredits(Long appId, String response, Boolean needDecrypt, Map<String, String> parameters) {
        return response;
    }

    /**
     * 标准结果通知：GET path，参数为通知参数和调用方算好的 sign（通知带 transfer 的应用连同 transfer）
     */
    @Override
    public HttpRequestBase getRequestNotify(String path, NotifyQueueDO notifyQueue, String sign, AppDO app, CreditNotifyParams params) {
        Map<String, String> map = isNotifyWithTransfer(notifyQueue.getAppId()) ? toRequestMapWithTransfer(path, params, sign, null) : toRequestMap(params, sign);
        return new HttpGet(AssembleTool.assembleUrl(path, map));
    }

    @Override
    public String getResponseNotify(Long appId, String response) {
        return response;
    }

    @Override
    public boolean isNotifyWithTransfer(Long appId) {
        return customAppConfig.isApp("notifyWithTransfer", appId);
    }

    /**
     * 通知参数、transfer 和 sign；time 不为空时替代通知参数的 timestamp
     */
    @Override
    public Map<String, String> toRequestMapWithTransfer(String path, CreditNotifyParams params, String sign, String time) {
        Map<String, String> map = toRequestMap(params, sign);
        if (params.getTransfer() != null) {
            map.put("transfer", params.getTransfer());
        }
        if (time != null) {
            map.put("timestamp", time);
        }
        return map;
    }

    /**
     * The notice params as the credits SDK sends them (null ones left out), with the given sign.
     */
    private Map<String, String> toRequestMap(CreditNotifyParams params, String sign) {
        Map<String, String> map = new HashMap<>();
        map.put("success", Boolean.toString(params.isSuccess()));
        putIfNotNull(map, "errorMessage", params.getErrorMessage());
        putIfNotNull(map, "bizId", params.getBizId());
        putIfNotNull(map, "appKey", params.getAppKey());
        putIfNotNull(map, "timestamp", params.getTimestamp() == null ? null : String.valueOf(params.getTimestamp().getTime()));
        putIfNotNull(map, "uid", params.getUid());
        putIfNotNull(map, "orderNum", params.getOrderNum());
        map.put("sign", sign);
        return map;
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public SupplierRequest getVirturalRequest(SupplierRequest supplierRequest) {
        return supplierRequest;
    }

    /**
     * status is the HTTP status code and message the developer's body; the standard answer is the
     * body itself.
     */
    @Override
    public String getVirturalResponse(SupplierRequest supplierRequest, String status, String message, String time, String supplierAppKey, HttpResponse response) {
        return message;
    }

    @Override
    public boolean isCainiao(Long appId) {
        return customAppConfig.isApp("cainiao", appId);
    }

    @Override
    public boolean isZHBApp(Long appId) {
        return customAppConfig.isApp("zhbApp", appId);
    }

    @Override
    public HttpRequestBase getCrecordHttpRequest(HttpRequestMessageDto httpRequestMessageDto, AppDO app) {
        return null;
    }

    @Override
    public boolean isAliTrip(Long appId) {
        return customAppConfig.isApp("aliTrip", appId);
    }

    @Override
    public boolean isHaiDiLao(Long appId) {
        return customAppConfig.isApp("haiDiLao", appId);
    }

    @Override
    public boolean isWeibo(Long appId) {
        return customAppConfig.isApp("weibo", appId);
    }

    @Override
    public boolean isPayqb(Long appId) {
        return customAppConfig.isApp("payqb", appId);
    }

    @Override
    public CreditsMessageDto getRequestAddCredits(CreditsMessageDto creditsMessage) {
        return creditsMessage;
    }

    @Override
    public void setHaidilaoSubAndAddHttpHeader(CreditsMessage creditsMessage, HttpRequestBase httpRequest) {
    }

    @Override
    public void setRenrenTvSubOrAddHttpHeader(Map<String, String> headerMap, HttpRequestBase httpRequest) {
    }

    @Override
    public void setSnsAddHttpHeader(Map<String, String> headerMap, HttpRequestBase httpRequest) {
    }

    @Override
    public void setJiuJiuHttpHeader(Map<String, String> headerMap, HttpRequestBase httpRequest) {
    }

    @Override
    public void setBeingmateHttpHeader(HttpRequestBase httpRequest) {
    }

    @Override
    public HttpRequestBase setHaidilaoVirtualHttpHeader(SupplierRequest supplierRequest, HttpRequestBase httpRequest) {
        return httpRequest;
    }

    @Override
    public HttpRequestBase setRenrenVirtualHttpHeader(SupplierRequest supplierRequest) {
        return null;
    }

    @Override
    public boolean isPostApp(Long appId) {
        return customAppConfig.isApp("postApp", appId);
    }

    @Override
    public boolean isFunHeadlines(Long appId) {
        return customAppConfig.isApp("funHeadlines", appId);
    }

    @Override
    public boolean isCiticApp(Long appId) {
        return customAppConfig.isApp("citicApp", appId);
    }

    @Override
    public HttpRequestBase resetFunHeadlinesVirtualHttpType(SupplierRequest supplierRequest, HttpRequestBase httpRequest) {
        return httpRequest;
    }

    @Override
    public boolean isJJY(Long appId) {
        return customAppConfig.isApp("jjy", appId);
    }

    @Override
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage creditsMessage) {
        return null;
    }

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper sub) {
        return null;
    }

    @Override
    public boolean isAbchinaApp(Long appId) {
        return customAppConfig.isApp("abchinaApp", appId);
    }

    @Override
    public boolean isBaidu(Long appId) {
        return customAppConfig.isApp("baidu", appId);
    }

    @Override
    public boolean isHello(Long appId) {
        return customAppConfig.isApp("hello", appId);
    }

    @Override
    public HttpRequestBase getAddCreditsHttpRequest(CreditsMessageDto creditsMessage) {
        return null;
    }

    @Override
    public boolean isReceipt360(Long appId) {
        return customAppConfig.isApp("receipt360", appId);
    }

    @Override
    public boolean isJiuYangAppid(Long appId) {
        return customAppConfig.isApp("jiuYangAppid", appId);
    }

    @Override
    public void setJiuYangHttpHeader(Map<String, String> headerMap, HttpRequestBase httpRequest, Long appId) {
    }

    /**
     * The standard answer is the path as given.
     */
    @Override
    public String getCrecordResponse(String path, Long appId) {
        return path;
    }
}
