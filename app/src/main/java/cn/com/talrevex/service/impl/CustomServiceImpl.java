/*
 * Routes every customization hook by app id. Each routing method tries merchant classes in a fixed
 * order and hands the call to the first one that claims the app. Several methods then fall back to
 * the ApiStrategy from getApiStrategy, and finally to the standard answer, which is either the
 * input unchanged or null. The order of the checks therefore decides which handler wins when more
 * than one claims an app id. A merchant's own answer, null included, is returned without trying
 * anything after it. The class keeps no state beyond its injected beans.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.biz.credits.BaiguoyuanApi;
import cn.com.talrevex.biz.credits.BeingmateApi;
import cn.com.talrevex.biz.credits.HaoXiangNiApi;
import cn.com.talrevex.biz.credits.HeBeiMobileApi;
import cn.com.talrevex.biz.credits.HelloApi;
import cn.com.talrevex.biz.credits.HongQiApi;
import cn.com.talrevex.biz.credits.HuaweiApi;
import cn.com.talrevex.biz.credits.IcbcElifeApi;
import cn.com.talrevex.biz.credits.InoherbApi;
import cn.com.talrevex.biz.credits.LivatApi;
import cn.com.talrevex.biz.credits.PinganCardApi;
import cn.com.talrevex.biz.credits.SinaCreditsApi;
import cn.com.talrevex.biz.credits.SpdBankApi;
import cn.com.talrevex.biz.credits.SuningApi;
import cn.com.talrevex.biz.credits.UnionJiDianApi;
import cn.com.talrevex.biz.credits.UnionRedApi;
import cn.com.talrevex.biz.credits.WeiboApi;
import cn.com.talrevex.biz.credits.WjrcbApi;
import cn.com.talrevex.biz.credits.WuFangZhaiApi;
import cn.com.talrevex.biz.credits.ZHCreditsApi;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.biz.credits.strategy.ApiStrategyRouter;
import cn.com.talrevex.biz.credits.strategy.Impl.DemoApiStrategy;
import cn.com.talrevex.biz.credits.strategy.Impl.DisuApiStrategy;
import cn.com.talrevex.biz.credits.strategy.Impl.JingDongApiStrategy;
import cn.com.talrevex.biz.credits.strategy.Impl.PuhuiApiStrategy;
import cn.com.talrevex.boot.exception.BizException;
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
import cn.com.talrevex.vo.union.UnionJiDianConfig;
import cn.com.talrevex.vo.union.UnionRedConfig;
import cn.com.talrevex.wolf.utils.NumberUtils;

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

    /**
     * Each one-line membership check reads this with a fixed string key through isApp, and so does
     * the strategy fallback in getApiStrategy.
     */
    @Autowired
    private CustomAppConfig customAppConfig;
    @Autowired
    private HeBeiMobileApi heBeiMobileApi;
    @Autowired
    private SuningApi suningApi;
    @Autowired
    private IcbcElifeApi icbcElifeApi;
    @Autowired
    private InoherbApi inoherbApi;
    @Autowired
    private LivatApi livatApi;
    @Autowired
    private PinganCardApi pinganCardApi;
    @Autowired
    private SinaCreditsApi sinaCreditsApi;
    @Autowired
    private SpdBankApi spdBankApi;
    @Autowired
    private WjrcbApi wjrcbApi;
    @Autowired
    private WuFangZhaiApi wuFangZhaiApi;
    @Autowired
    private ZHCreditsApi zhCreditsApi;
    @Autowired
    private UnionJiDianApi unionJiDianApi;
    @Autowired
    private UnionRedApi unionRedApi;
    @Autowired
    private BeingmateApi beingmateApi;
    @Autowired
    private HaoXiangNiApi haoXiangNiApi;
    @Autowired
    private HelloApi helloApi;
    @Autowired
    private HuaweiApi huaweiApi;
    @Autowired
    private WeiboApi weiboApi;
    @Autowired
    private BaiguoyuanApi baiguoyuanApi;
    @Autowired
    private HongQiApi hongQiApi;
    /**
     * The strategy beans are reached only through getApiStrategy; no routing method calls them
     * directly.
     */
    @Autowired
    private JingDongApiStrategy jingDongApiStrategy;
    @Autowired
    private DisuApiStrategy disuApiStrategy;
    @Autowired
    private PuhuiApiStrategy puhuiApiStrategy;
    @Autowired
    private DemoApiStrategy demoApiStrategy;

    /**
     * The app's ApiStrategy: the one registered for it with ApiStrategyRouter, else JingDong's (its config
     * map), else Disu, Puhui or Demo by their CustomAppConfig entries; null for none. A hook of the strategy
     * that answers null leaves the standard path.
     */
    private ApiStrategy getApiStrategy(Long appId) {
        // A router registration takes precedence over every check below, even for an app that
        // CustomAppConfig also lists.
        ApiStrategy strategy = ApiStrategyRouter.getApiStrategy(appId);
        if (strategy != null) {
            return strategy;
        }
        if (jingDongApiStrategy.isJingDong(appId)) {
            return jingDongApiStrategy;
        }
        // The config-based strategies are tried in this order, so an app listed under both disu
        // and puhui gets disu.
        if (customAppConfig.isApp("disu", appId)) {
            return disuApiStrategy;
        }
        if (customAppConfig.isApp("puhui", appId)) {
            return puhuiApiStrategy;
        }
        return customAppConfig.isApp("demo", appId) ? demoApiStrategy : null;
    }

    @Override
    public boolean isMogujie(Long appId) {
        // Like the other one-line checks, this only asks isApp with a fixed key. The routing
        // methods call some of these checks and ask merchant classes directly for the rest.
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
        // Membership is decided by the merchant class, not CustomAppConfig, so this method and the
        // routing methods' direct checks of that class always agree.
        return suningApi.isSuningApp(appId);
    }

    @Override
    public boolean isHeBeiMobile(Long appId) {
        return heBeiMobileApi.isHeBeiMobile(appId);
    }

    @Override
    public CreditsMessage getRequestCredits(CreditsMessage message) throws BizException {
        // The first check parses the string app id itself, and appId below re-parses it with the
        // same fallback, so both see one value.
        if (isWeibo(NumberUtils.parseLong(message.getAppId(), 0L))) {
            return weiboApi.getSubCreditsMessage(message);
        }
        Long appId = NumberUtils.parseLong(message.getAppId(), 0L);
        // First match wins: an app claimed by the check above never reaches these, and an app that
        // none claims keeps the same message object.
        if (suningApi.isSuningApp(appId)) {
            return suningApi.getSubCreditsMessage(message);
        }
        if (zhCreditsApi.isZHApp(appId)) {
            return zhCreditsApi.getSubCreditsMessage(message);
        }
        return message;
    }

    @Override
    public SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper sub) throws BizException {
        // The wrapper's inner message must be non-null; its Long app id is read once per check, up
        // to four times.
        if (isWeibo(sub.getSubCreditsMsg().getAppId())) {
            return weiboApi.getRequestCredits(sub);
        }
        // This overload checks one merchant that the CreditsMessage overload does not, so the two
        // entry points can treat the same app differently.
        if (baiguoyuanApi.isBaiguoyuan(sub.getSubCreditsMsg().getAppId())) {
            return baiguoyuanApi.getSubCreditsMessage(sub);
        }
        if (suningApi.isSuningApp(sub.getSubCreditsMsg().getAppId())) {
            return suningApi.getSubCreditsMessage(sub);
        }
        if (zhCreditsApi.isZHApp(sub.getSubCreditsMsg().getAppId())) {
            return zhCreditsApi.getSubCreditsMessage(sub);
        }
        return sub;
    }

    private String getResponseCredits(Long appId, String responseStr) {
        // Reached only from the public overload after every merchant there and any strategy have
        // passed. An app that neither of these two checks claims gets the body back verbatim.
        if (wjrcbApi.isWjrcb(appId)) {
            return wjrcbApi.parseCreditsRsp(responseStr);
        }
        if (sinaCreditsApi.isSinaApp(appId)) {
            return sinaCreditsApi.parseResponse(responseStr);
        }
        return responseStr;
    }

    @Override
    public String getResponseCredits(Long appId, String response, Boolean needDecrypt, Map<String, String> parameters) {
        // needDecrypt is the merchants' and strategies' addCredits: true on the add paths, false on the deduction
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.parseCreditsRsp(response, needDecrypt, parameters);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.parseCreditsResponse(response, needDecrypt);
        }
        if (inoherbApi.isInoherb(appId)) {
            return inoherbApi.parseCreditsResponse(response, needDecrypt, parameters);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.parseCreditsResponse(response, needDecrypt, parameters, appId);
        }
        // Two of these merchant branches, this one and the last, receive no needDecrypt, so those
        // apps parse add and deduction answers the same way.
        if (suningApi.isSuningApp(appId)) {
            return suningApi.getSuningResponseCredis(response, parameters);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.parseCreditsRsp(response, needDecrypt, parameters, appId);
        }
        if (zhCreditsApi.isZHApp(appId)) {
            return zhCreditsApi.parseCreditsRsp(response, parameters);
        }
        // Strategies are asked only after every merchant above. A null from the strategy, or no
        // strategy at all, falls to the two-argument overload. For example, an app with only a
        // demo config entry gets the demo strategy's parse if it is non-null, and otherwise
        // whatever that overload returns.
        ApiStrategy strategy = getApiStrategy(appId);
        String strategyResponse = strategy == null ? null : strategy.parseCreditsRsp(response, needDecrypt, parameters);
        if (strategyResponse != null) {
            return strategyResponse;
        }
        return getResponseCredits(appId, response);
    }

    /**
     * 标准结果通知：GET path，参数为通知参数和调用方算好的 sign（通知带 transfer 的应用连同 transfer）
     */
    @Override
    public HttpRequestBase getRequestNotify(String path, NotifyQueueDO notifyQueue, String sign, AppDO app, CreditNotifyParams params) {
        // 订单失败的通知：先把扣积分时扣掉的积分还给用户，通知照常发出
        if (Boolean.FALSE.equals(notifyQueue.getResult())) {
            // The rollback runs while the request is being built, before any send, and every call
            // for the same failed notice repeats it.
            if (livatApi.isLivat(notifyQueue.getAppId())) {
                livatApi.rollbackCredits(notifyQueue);
            }
            // Both rollbacks run for one app if both classes claim it. A true or null result skips
            // them, because only Boolean.FALSE matches.
            if (zhCreditsApi.isZHApp(notifyQueue.getAppId())) {
                zhCreditsApi.rollbackCredits(notifyQueue.getTalrevexOrderNum());
            }
        }
        // These merchants build the whole notice themselves and never see sign or app. They take
        // priority over any strategy.
        if (hongQiApi.isHongQiAppid(notifyQueue.getAppId())) {
            return hongQiApi.getRequestNotify(path, notifyQueue, params);
        }
        if (wjrcbApi.isWjrcb(notifyQueue.getAppId())) {
            return wjrcbApi.getRequestNotify(path, notifyQueue);
        }
        ApiStrategy strategy = getApiStrategy(notifyQueue.getAppId());
        // When a strategy answers null, the app still gets the standard GET, signed with the
        // caller's sign.
        HttpRequestBase strategyRequest = strategy == null ? null : strategy.getRequestNotify(path, notifyQueue);
        if (strategyRequest != null) {
            return strategyRequest;
        }
        // time is passed as null, so the notice's own timestamp stays. For example, success true,
        // bizId b, sign s and transfer t give success=true, bizId=b, sign=s and transfer=t, plus
        // any other non-null fields.
        Map<String, String> map = isNotifyWithTransfer(notifyQueue.getAppId()) ? toRequestMapWithTransfer(path, params, sign, null) : toRequestMap(params, sign);
        return new HttpGet(AssembleTool.assembleUrl(path, map));
    }

    @Override
    public String getResponseNotify(Long appId, String response) {
        if (wjrcbApi.isWjrcb(appId)) {
            return wjrcbApi.getResponseNotify(response);
        }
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
        // path is not read here, and a null transfer leaves the map exactly as toRequestMap built
        // it.
        if (params.getTransfer() != null) {
            map.put("transfer", params.getTransfer());
        }
        // time replaces the epoch milliseconds that toRequestMap put. When the params had no
        // timestamp, it adds the key instead.
        if (time != null) {
            map.put("timestamp", time);
        }
        return map;
    }

    /**
     * The notice params as the credits SDK sends them (null ones left out), with the given sign.
     */
    private Map<String, String> toRequestMap(CreditNotifyParams params, String sign) {
        // A fresh map is built on each call, so callers may add keys to it; HashMap gives the keys
        // no order.
        Map<String, String> map = new HashMap<>();
        // success is always sent, as "true" or "false"; every other field is optional.
        map.put("success", Boolean.toString(params.isSuccess()));
        putIfNotNull(map, "errorMessage", params.getErrorMessage());
        putIfNotNull(map, "bizId", params.getBizId());
        putIfNotNull(map, "appKey", params.getAppKey());
        // The Date is sent as epoch milliseconds; for example, a Date at 1000 ms becomes "1000".
        putIfNotNull(map, "timestamp", params.getTimestamp() == null ? null : String.valueOf(params.getTimestamp().getTime()));
        putIfNotNull(map, "uid", params.getUid());
        putIfNotNull(map, "orderNum", params.getOrderNum());
        // sign is put as given, null included, because HashMap accepts null values.
        map.put("sign", sign);
        return map;
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * The query params of a url (empty when it has none).
     */
    private static Map<String, String> getUrlParams(String url) {
        // Only the text after the first '?' is parsed; for example, "h/p?params=a&x=1" passes
        // "params=a&x=1". A null url is treated like a url with no '?'.
        int index = url == null ? -1 : url.indexOf('?');
        return AssembleTool.getUrlParams(index < 0 ? "" : url.substring(index + 1));
    }

    @Override
    public SupplierRequest getVirturalRequest(SupplierRequest supplierRequest) {
        // This hook only rewrites the SupplierRequest. Unlike getVirtualHttpRequest, it consults
        // no strategy and no goods config, and an unclaimed app gets the same object back.
        Long appId = NumberUtils.parseLong(supplierRequest.getAppId(), 0L);
        if (baiguoyuanApi.isBaiguoyuan(appId)) {
            return baiguoyuanApi.getVirtualRequest(supplierRequest);
        }
        if (isBeingmate(appId)) {
            return beingmateApi.getVirtualRequest(supplierRequest);
        }
        if (isHeBeiMobile(appId)) {
            return heBeiMobileApi.getVirtualRequest(supplierRequest);
        }
        if (isHello(appId)) {
            return helloApi.getVirtualRequest(supplierRequest);
        }
        if (isWeibo(appId)) {
            return weiboApi.getVirtualRequest(supplierRequest);
        }
        if (pinganCardApi.isPingan(appId)) {
            return pinganCardApi.getVirturalRequest(supplierRequest);
        }
        if (suningApi.isSuningApp(appId)) {
            return suningApi.getVirtualRequest(supplierRequest);
        }
        return supplierRequest;
    }

    /**
     * A whole virtual goods request of the app's own form; null for the standard one, which the caller builds.
     */
    @Override
    public HttpRequestBase getVirtualHttpRequest(SupplierRequest supplierRequest) {
        // A merchant's answer, null included, is returned at once, so a claimed app never reaches
        // the goods configs or the strategies below.
        Long appId = NumberUtils.parseLong(supplierRequest.getAppId(), 0L);
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.getVirtualRequest(supplierRequest);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.getVirtualRequest(supplierRequest);
        }
        if (hongQiApi.isHongQiAppid(appId)) {
            return hongQiApi.getVirtualRequest(supplierRequest);
        }
        if (icbcElifeApi.isIcbcApp(appId)) {
            return icbcElifeApi.getVirtualRequest(supplierRequest);
        }
        if (inoherbApi.isInoherb(appId)) {
            return inoherbApi.getVirtualRequest(supplierRequest);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.getVirtualRequest(supplierRequest, appId);
        }
        if (spdBankApi.isPdCardApp(appId)) {
            return spdBankApi.getPdCardVirtualRequest(supplierRequest);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.getVirtualRequest(supplierRequest);
        }
        // 银联小程序积点、通用红包：按应用和商品编码里的业务类型找到配置的才是
        Map<String, String> urlParams = getUrlParams(supplierRequest.getHttpUrl());
        // Both goods lookups use the url's "params" query value, which is null when the key is
        // absent, together with the string app id.
        UnionJiDianConfig unionJiDianConfig = unionJiDianApi.getUnionJiDianGoodsConfig(urlParams.get("params"), supplierRequest.getAppId());
        // The goods type checked first wins when both configs match the same goods.
        if (unionJiDianConfig != null) {
            return unionJiDianApi.buildUnionJiDianRequest(urlParams, supplierRequest, unionJiDianConfig);
        }
        UnionRedConfig unionRedConfig = unionRedApi.getUnionRedConfig(urlParams.get("params"), supplierRequest.getAppId());
        if (unionRedConfig != null) {
            return unionRedApi.buildUnionRedRequest(urlParams, supplierRequest, unionRedConfig);
        }
        // This re-parses the same app id as above. With no strategy, the null tells the caller to
        // build the standard request.
        ApiStrategy strategy = getApiStrategy(NumberUtils.parseLong(supplierRequest.getAppId(), 0L));
        return strategy == null ? null : strategy.getVirtualRequest(supplierRequest);
    }

    /**
     * status is the HTTP status code and message the developer's body; the standard answer is the
     * body itself.
     */
    @Override
    public String getVirturalResponse(SupplierRequest supplierRequest, String status, String message, String time, String supplierAppKey, HttpResponse response) {
        // The merchant list here is not the union of the two request hooks, so some apps whose
        // request a merchant rewrote or built still get the standard answer. No branch reads
        // status, time or supplierAppKey.
        Long appId = NumberUtils.parseLong(supplierRequest.getAppId(), 0L);
        if (isBeingmate(appId)) {
            return beingmateApi.getVirtualResponse(supplierRequest, message);
        }
        if (isHeBeiMobile(appId)) {
            return heBeiMobileApi.getVirtualResponse(supplierRequest, message);
        }
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.getVirtualResponse(supplierRequest, message);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.getVirtualResponse(supplierRequest, message);
        }
        if (icbcElifeApi.isIcbcApp(appId)) {
            return icbcElifeApi.getVirtualResponse(supplierRequest, message);
        }
        if (inoherbApi.isInoherb(appId)) {
            return inoherbApi.getVirtualResponse(supplierRequest, message);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.getVirtualResponse(supplierRequest, message);
        }
        if (pinganCardApi.isPingan(appId)) {
            return pinganCardApi.getVirturalResponse(message);
        }
        if (spdBankApi.isPdCardApp(appId)) {
            // This is the only branch that receives the raw HttpResponse.
            return spdBankApi.getPdCardVirtualResponse(supplierRequest, message, response);
        }
        if (suningApi.isSuningApp(appId)) {
            return suningApi.getVirtualResponse(supplierRequest, message);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.getVirtualResponse(supplierRequest, message);
        }
        // The goods lookups are repeated from the url, so the response follows the same goods type
        // as the request as long as the configs did not change in between.
        String goodsParams = getUrlParams(supplierRequest.getHttpUrl()).get("params");
        if (unionJiDianApi.getUnionJiDianGoodsConfig(goodsParams, supplierRequest.getAppId()) != null) {
            return unionJiDianApi.buildUnionJiDianResponse(supplierRequest, message);
        }
        if (unionRedApi.getUnionRedConfig(goodsParams, supplierRequest.getAppId()) != null) {
            return unionRedApi.buildUnionRedResponse(supplierRequest, message);
        }
        ApiStrategy strategy = getApiStrategy(NumberUtils.parseLong(supplierRequest.getAppId(), 0L));
        // When the strategy answers null, the result falls back to the body itself, which is the
        // standard answer.
        String strategyResponse = strategy == null ? null : strategy.getVirtualResponse(supplierRequest, message);
        if (strategyResponse != null) {
            return strategyResponse;
        }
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
        // Builds no request for any app.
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
    public CreditsMessageDto getRequestAddCredits(CreditsMessageDto creditsMessage) throws BizException {
        // The string app id is parsed for each of the first two checks and once more into appId.
        // All three give the same value, so only the order of the checks decides the result.
        if (isWeibo(NumberUtils.parseLong(creditsMessage.getAppId(), 0L))) {
            return weiboApi.getAddCreditsMessage(creditsMessage);
        }
        if (baiguoyuanApi.isBaiguoyuan(NumberUtils.parseLong(creditsMessage.getAppId(), 0L))) {
            return baiguoyuanApi.getAddCreditsMessage(creditsMessage);
        }
        Long appId = NumberUtils.parseLong(creditsMessage.getAppId(), 0L);
        if (sinaCreditsApi.isSinaApp(appId)) {
            return sinaCreditsApi.getAddCreditsMessage(creditsMessage);
        }
        if (zhCreditsApi.isZHApp(appId)) {
            return zhCreditsApi.getAddCreditsMessage(creditsMessage);
        }
        // An app that no merchant claims keeps the same object.
        return creditsMessage;
    }

    /**
     * This hook and the other empty header hooks do nothing for any app, so the request keeps
     * whatever headers it already had.
     */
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
        // The only header hook here that acts, and it does not check the app id itself.
        beingmateApi.setHttpHeader(httpRequest);
    }

    @Override
    public HttpRequestBase setHaidilaoVirtualHttpHeader(SupplierRequest supplierRequest, HttpRequestBase httpRequest) {
        // Returns the request it was given, untouched.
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
        // Unlike the queued builder below, this consults no strategy. An app with only a strategy
        // therefore gets null here but a strategy request from getMqSubCreditsHttpRequest.
        Long appId = NumberUtils.parseLong(creditsMessage.getAppId(), 0L);
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.getSubCreditsMessage(creditsMessage);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.getSubCreditsHttpRequest(creditsMessage);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.getSubCreditsHttpRequest(creditsMessage, appId);
        }
        if (wjrcbApi.isWjrcb(appId)) {
            return wjrcbApi.getSubCreditsHttpRequest(creditsMessage);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.getSubCreditsMessage(creditsMessage);
        }
        return null;
    }

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper sub) {
        // The merchant list here is wider than the synchronous builder's: two more merchants build
        // requests for queued deductions only.
        Long appId = sub.getSubCreditsMsg().getAppId();
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.getSubCreditsMessage(sub);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.getMqSubCreditsHttpRequest(sub);
        }
        if (hongQiApi.isHongQiAppid(appId)) {
            return hongQiApi.getMqSubCreditsHttpRequest(sub);
        }
        if (inoherbApi.isInoherb(appId)) {
            return inoherbApi.getSubCreditsHttpRequest(sub);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.getMqSubCreditsHttpRequest(sub, appId);
        }
        if (wjrcbApi.isWjrcb(appId)) {
            return wjrcbApi.getMqSubCreditsHttpRequest(sub);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.getSubCreditsMessage(sub);
        }
        ApiStrategy strategy = getApiStrategy(sub.getSubCreditsMsg().getAppId());
        HttpRequestBase strategyRequest = strategy == null ? null : strategy.getMqSubCreditsHttpRequest(sub);
        // Returning strategyRequest or falling through to null gives the same value, and null
        // tells the caller to build the standard request.
        if (strategyRequest != null) {
            return strategyRequest;
        }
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
        // An app that no merchant claims, an app with no strategy, and a strategy that answers
        // null all end in null.
        Long appId = NumberUtils.parseLong(creditsMessage.getAppId(), 0L);
        if (haoXiangNiApi.isHaoXiangNi(appId)) {
            return haoXiangNiApi.getAddCreditsMessage(creditsMessage);
        }
        if (huaweiApi.isHuaweiApp(appId)) {
            return huaweiApi.getAddCreditsMessageRequest(creditsMessage);
        }
        if (hongQiApi.isHongQiAppid(appId)) {
            return hongQiApi.getAddCreditsMessage(creditsMessage);
        }
        if (inoherbApi.isInoherb(appId)) {
            return inoherbApi.getAddCreditsHttpRequest(creditsMessage);
        }
        if (livatApi.isLivat(appId)) {
            return livatApi.getAddCreditsHttpRequest(creditsMessage, appId);
        }
        if (wuFangZhaiApi.isWuFangZhai(appId)) {
            return wuFangZhaiApi.getAddCreditsMessage(creditsMessage);
        }
        ApiStrategy strategy = getApiStrategy(NumberUtils.parseLong(creditsMessage.getAppId(), 0L));
        HttpRequestBase strategyRequest = strategy == null ? null : strategy.getAddCreditsMessageRequest(creditsMessage);
        if (strategyRequest != null) {
            return strategyRequest;
        }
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
