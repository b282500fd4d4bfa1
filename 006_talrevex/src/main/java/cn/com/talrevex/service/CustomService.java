/*
 * Declares per-app hooks. Most members are predicates that tell whether an appId is a given
 * partner app. The rest turn a credits, notify, add-credits or virtual-goods request into another
 * form, or rewrite a raw response string for a given app. The HttpRequestBase methods build or
 * adjust the outgoing request itself, including custom headers.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 特殊app的定制处理放在这里
 * 尽量减少app类型的判断，让app支持这个接口
 */
public interface CustomService {

    boolean isMogujie(Long appId);

    boolean isPajk(Long appId);

    boolean isTaojinbi(Long appId);

    boolean isMobike(Long appId);

    boolean isFengJin(Long appId);

    boolean isIqiyi(Long appId);

    boolean isAlisports(Long appId);

    boolean isYouku(Long appId);

    boolean isTaopiaopiao(Long appId);

    /**
     * This overload and the next one apply the same per-app step to two message shapes: an
     * order-center credits message and a wrapped deduction message. Each returns a value of the
     * type it was given.
     */
    CreditsMessage getRequestCredits(CreditsMessage creditsMessage);

    SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper wrapper);

    String getResponseCredits(Long appId, String responseStr);


    /**
     * Builds the HTTP request for a notify call from the target URL, the queued notify record, the
     * already built request string, the app and the notify parameters.
     */
    HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO swapInfoToMessage, String requestStr,
                                            AppDO app, CreditNotifyParams params);

    String getResponseNotify(Long appId, String resultStr);

    boolean isNotifyWithTransfer(Long appId);

    /**
     * Returns the notify request as a string map built from the URL, the notify parameters, the
     * request secret and the request string.
     */
    Map<String, String> toRequestMapWithTransfer(String url, CreditNotifyParams params, String requestSecret, String requestStr);

    SupplierRequest getVirturalRequest(SupplierRequest virtualVoucherParam);

    String getVirturalResponse(SupplierRequest requestDto, String resultStr);

    boolean isCainiao(Long appId);

    HttpRequestBase getCrecordHttpRequest(HttpRequestMessageDto message, AppDO app);

    boolean isAliTrip(Long appId);

    boolean isHaiDiLao(Long appId);

    boolean isWeibo(Long appId);

    CreditsMessageDto getRequestAddCredits(CreditsMessageDto message);

    /**
     * Adds app-specific headers to a request that already exists; the method returns nothing, so
     * it works only by changing the request in place.
     */
    void setHaidilaoSubAndAddHttpHeader(CreditsMessage creditsMessage, HttpRequestBase request);

    //海底捞虚拟卡兑换自定义HttpHeader
    HttpRequestBase setHaidilaoVirtualHttpHeader(SupplierRequest supplierRequest, HttpRequestBase requestBase);

    boolean isPostApp(Long appId);

    boolean isSohuZiXun(Long appId);
}
