/*
 * Declares where individual apps and suppliers depart from the standard credits and notice flows.
 * The is* methods answer, for one appId, whether it belongs to a named partner. The other methods
 * build, adjust or read HTTP requests and replies for those partners, and callers pick between the
 * custom and standard paths with them.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface CustomService {

    boolean isMogujie(Long appId);

    boolean isRenrenTv(Long appId);

    boolean isPajk(Long appId);

    boolean isTaojinbi(Long appId);

    boolean isMobike(Long appId);

    boolean isFengJin(Long appId);

    boolean isSns(Long appId);

    boolean isIqiyi(Long appId);

    boolean isAlisports(Long appId);

    boolean isYouku(Long appId);

    boolean isTaopiaopiao(Long appId);

    boolean isWatsons(Long appId);

    boolean isYunJi(Long appId);

    boolean isBeingmate(Long appId);

    boolean isSuning(Long appId);

    boolean isHeBeiMobile(Long appId);


    // 对旧有方式进行定制化处理
    CreditsMessage getRequestCredits(CreditsMessage message) throws BizException;
    // 对mq 消息处理
    SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper sub) throws BizException;

    String getResponseCredits(Long appId, String response, Boolean needDecrypt, Map<String, String> parameters);

    /**
     * Called by BussinessTypesServiceImpl with a trimmed URL, the queue row, a sign already
     * computed with the app secret and the filled params. Its result is returned as the notice
     * request.
     */
    HttpRequestBase getRequestNotify(String path, NotifyQueueDO notifyQueue, String sign, AppDO app, CreditNotifyParams params);

    String getResponseNotify(Long appId, String response);

    boolean isNotifyWithTransfer(Long appId);

    Map<String, String> toRequestMapWithTransfer(String path, CreditNotifyParams params, String sign, String time);

    // 虚拟物品供应商端个别供应商设置请求参数
    SupplierRequest getVirturalRequest(SupplierRequest supplierRequest);

    // 虚拟物品个别供应商整个请求（null 为标准请求）
    HttpRequestBase getVirtualHttpRequest(SupplierRequest supplierRequest);

    // 虚拟物品供应商端个别供应商获取响应参数
    String getVirturalResponse(SupplierRequest supplierRequest, String status, String message, String time, String supplierAppKey, HttpResponse response);

    boolean isCainiao(Long appId);

    boolean isZHBApp(Long appId);

    /**
     * Builds the credits-record push request for one app. HttpRequestMessageDto is the same type
     * HttpMessageRetryJob rebuilds from a stored row.
     */
    HttpRequestBase getCrecordHttpRequest(HttpRequestMessageDto httpRequestMessageDto, AppDO app);

    boolean isAliTrip(Long appId);


    boolean isHaiDiLao(Long appId);

    boolean isWeibo(Long appId);

    boolean isPayqb(Long appId);

    CreditsMessageDto getRequestAddCredits(CreditsMessageDto creditsMessage) throws BizException;

    /**
     * These header setters change the request passed in and return nothing, so they have to run
     * before that request is executed.
     */
    void setHaidilaoSubAndAddHttpHeader(CreditsMessage creditsMessage, HttpRequestBase httpRequest);

    void setRenrenTvSubOrAddHttpHeader(Map<String,String> headerMap,HttpRequestBase httpRequest);

    void setSnsAddHttpHeader(Map<String,String> headerMap,HttpRequestBase httpRequest);

    void setJiuJiuHttpHeader(Map<String, String> headerMap,HttpRequestBase httpRequest);

    //个别供应商额外设置header参数
    void setBeingmateHttpHeader(HttpRequestBase httpRequest);

    //个别供应商额外设置header参数
    HttpRequestBase setHaidilaoVirtualHttpHeader(SupplierRequest supplierRequest, HttpRequestBase httpRequest);

    //个别供应商额外设置header参数
    HttpRequestBase setRenrenVirtualHttpHeader(SupplierRequest supplierRequest);

    boolean isPostApp(Long appId);

    boolean isFunHeadlines(Long appId);

    boolean isCiticApp(Long appId);

    // 使用POST传参
    HttpRequestBase resetFunHeadlinesVirtualHttpType(SupplierRequest supplierRequest, HttpRequestBase httpRequest);


    boolean isJJY(Long appId);

    /**
     * Two deduction builders: one takes a CreditsMessage, the other the MQ SubCreditsMsgWrapper,
     * matching the two getRequestCredits overloads above.
     */
    HttpRequestBase getSubCreditsHttpRequest(CreditsMessage creditsMessage);

    HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper sub);

    boolean isAbchinaApp(Long appId);

    boolean isBaidu(Long appId);

    boolean isHello(Long appId);

    /**
     * The add-credits counterpart, taking the same CreditsMessageDto as getRequestAddCredits.
     */
    HttpRequestBase getAddCreditsHttpRequest(CreditsMessageDto creditsMessage);

    boolean isReceipt360(Long appId);

    boolean isJiuYangAppid(Long appId);

    /**
     * The only header setter that also takes the appId, so one implementation can set different
     * headers for several apps.
     */
    void setJiuYangHttpHeader(Map<String,String> headerMap,HttpRequestBase httpRequest,Long appId);

    String getCrecordResponse(String path, Long appId);
}
