/*
 * Builds the HTTP requests that add or deduct member-card credits, send coupons and query card
 * details on a remote points service, and turns its JSON replies into the status maps that callers
 * expect. Each request builder parses the query string of an already assembled URL into a
 * parameter map and fetches an access token through getToken. It then wraps a JSON-serialized
 * business object as the ciphertext of a WfzReq body. getToken shares tokens across processes
 * through a Redis cache keyed by client id and username, refilled under a distributed lock.
 * getVirtualResponse reads the parameter map that getVirtualRequest stored on the same
 * SupplierRequest, so it must be called afterwards.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.WuFangZhaiConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.dto.wufangzhai.WfzBaseResp;
import cn.com.talrevex.dto.wufangzhai.WfzReq;
import cn.com.talrevex.dto.wufangzhai.WfzTokenBean;
import cn.com.talrevex.dto.wufangzhai.req.AwardIntegralReq;
import cn.com.talrevex.dto.wufangzhai.req.CardQueryInfoReq;
import cn.com.talrevex.dto.wufangzhai.req.ReduceIntegralReq;
import cn.com.talrevex.dto.wufangzhai.req.SendCouponReq;
import cn.com.talrevex.dto.wufangzhai.resp.AwardIntegralResp;
import cn.com.talrevex.dto.wufangzhai.resp.CardQueryInfoResp;
import cn.com.talrevex.dto.wufangzhai.resp.ReduceIntegralResp;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpUtils;
import cn.com.talrevex.wolf.cache.AdvancedCacheClient;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.redis.RedisLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 五芳斋api
 */
@Service
public class WuFangZhaiApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(WuFangZhaiApi.class);

    /**
     * 拼接在params中的前缀，用于区分是虚拟积分商品调用，还是充值（发券）商品调用
     */
    private static final String VIRTUAL_CREDITS_PRE = "JF-";
    private static final String VIRTUAL_RECHARGE_PRE = "ZQ-";


    /**
     * Content-Type:应用在 http 请求内
     */
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * This form content type is set only on the token request; every other call sends an
     * application/json entity.
     */
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";
    /**
     * token 缓存 key
     */
    private static final String CACHE_TOKEN_KEY_FORMAT = "wuFangZhaiToken_%s_%s";
    /**
     * token 分布式锁 key
     */
    private static final String LOCK_TOKEN_KEY_FORMAT = "wuFangZhaiLock_%s_%s";

    /**
     * Supplies the default and per-app credentials, the client settings, the set of app ids and
     * the base for every Api path used below.
     */
    @Autowired
    private WuFangZhaiConfig wuFangZhaiConfig;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * Both Redis clients are injected from the same bean: this one provides the lock used in
     * getToken, the next one the token cache.
     */
    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    @Resource(name = "redisTemplate")
    private AdvancedCacheClient advancedCacheClient;

    /**
     * Returns false when the config holds no app id set, otherwise whether appId is one of its
     * members.
     */
    public Boolean isWuFangZhai(Long appId){
        Set<Long> appIds = wuFangZhaiConfig.getAppIds();
        if (null == appIds) {
            return false;
        }
        return appIds.contains(appId);
    }

    /**
     * Everything after the first '?' is parsed as the query string; with no '?', indexOf gives -1,
     * so substring(0) parses the whole URL. The map must carry uid, credits, orderNum and
     * description for the deduction request.
     */
    public HttpRequestBase getSubCreditsMessage(CreditsMessage message) {
        String url = message.getHttpUrl();
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);


        return getSubCreditsRequest(params, message.getAppId());
    }

    /**
     * Same as the CreditsMessage overload, except the app id comes from the wrapped message as a
     * Long and is turned into a string for the per-app token lookup.
     */
    public HttpRequestBase getSubCreditsMessage(SubCreditsMsgWrapper message) {

        String url = message.getHttpUrl();
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);

        return getSubCreditsRequest(params, message.getSubCreditsMsg().getAppId().toString());
    }

    /**
     * Builds the award (add credits) request from the URL's query string, using the same parameter
     * keys as the deduction path.
     */
    public HttpRequestBase getAddCreditsMessage(CreditsMessageDto message) {
        String httpUrl = message.getHttpUrl();
        String paramStr = httpUrl.substring(httpUrl.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramStr);
        return getAddCreditsRequest(params, message.getAppId());
    }

    public HttpRequestBase getVirtualRequest(SupplierRequest request) {

        String url = request.getHttpUrl();
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        // consumerId is added before the map is stored as auth params, so the generic fallback
        // request also receives it.
        params.put("consumerId",request.getConsumerId());

        // The goods code in the "params" parameter chooses the path by its prefix.
        String goodsNum = params.get("params");

        request.setAuthParams(params);

        // Example: "JF-100" yields credits "100" and an award request, while "ZQ-123" yields
        // batchNo "123" and a coupon request.
        if (goodsNum.startsWith(VIRTUAL_CREDITS_PRE)) {
            //虚拟积分商品：积分值取自商品编码去掉前缀后的部分
            params.put("credits", goodsNum.replace(VIRTUAL_CREDITS_PRE, ""));
            return getAddCreditsRequest(params, request.getAppId());
        } else if (goodsNum.startsWith(VIRTUAL_RECHARGE_PRE)) {
            params.put("batchNo", goodsNum.replace(VIRTUAL_RECHARGE_PRE, ""));
            return getRechargeRequest(params, request.getAppId());
        }

        // Codes with neither prefix are sent as an ordinary supplier request that AssembleTool
        // builds from the URL and the stored auth params.
        return AssembleTool.assembleRequest(request.getHttpUrl(), request.getAuthParams());
    }

    /**
     * Building this request already makes network calls: getMobile runs a card query to find the
     * recipient's mobile number, and each getToken call contacts the token endpoint on a cache
     * miss. openId is taken from the "transfer" parameter.
     */
    private HttpRequestBase getRechargeRequest(Map<String, String> params, String appId) {
        WfzTokenBean wfzTokenBean = getToken(appId);
        String mobile = getMobile(params.get("uid"), appId);
        String openId = params.get("transfer");

        HttpPost httpPost = new HttpPost(WuFangZhaiConfig.Api.COUPON_SEND_COUPON.getApiAbsolutePath(wuFangZhaiConfig));

        SendCouponReq sendCouponReq = new SendCouponReq();
        sendCouponReq.setBrandId(wfzTokenBean.getBrandId());
        sendCouponReq.setMobile(mobile);
        // Integer.valueOf throws NumberFormatException for a non-numeric batch such as "ZQ-abc",
        // so no request is built.
        sendCouponReq.setBatchNo(Integer.valueOf(params.get("batchNo")));
        sendCouponReq.setOpenId(openId);

        //五芳斋定制参数
        WfzReq req = new WfzReq();
        req.setAccessToken(wfzTokenBean.getAccessToken());
        // The business object travels as a JSON string inside ciphertext, so the final body is
        // JSON that holds an escaped JSON string next to the access token.
        req.setCiphertext(JSON.toJSONString(sendCouponReq));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(req), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;

    }

    /**
     * Turns an award or deduction reply into a JSON map with status "ok" or "fail", a bizId or
     * errorMessage, and the member's balance under credits. Example: a reply with code 0 and
     * voucher 88 gives status ok, bizId "88", and the balance from a fresh card query.
     */
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams, Long appId) {

        Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(body)) {
            map.put("status", "fail");
            map.put("errorMessage", "五芳斋新增/扣减积分接口返回为空");
            return JSON.toJSONString(map);
        }
        try {
            if (addCredits) {
                parseAwardIntegralResp(body, map);
            } else {
                parseReduceIntegralResp(body, map);
            }
            // The balance is queried whether the operation succeeded or failed. An exception in
            // this block gives fail, unless the credits were already changed ("ok"), which stays.
            map.put("credits", getCredits(authParams.get("uid"), appId.toString()));
        } catch (Exception e) {
            LOGGER.error("五芳斋新增/扣减积分接口解析错误:{}--是否新增:{}", body, addCredits, e);
            if (!"ok".equals(map.get("status"))) {
                map.put("status", "fail");
                map.put("errorMessage", "五芳斋新增/扣减积分解析结果错误");
            }
        }
        // A null balance from getCredits stays a null map value, which fastjson's default
        // serialization leaves out of the output.
        return JSONObject.toJSONString(map);
    }

    /**
     * Code 0 counts as success, and the voucher is copied into bizId. Any other code copies the
     * reply message into errorMessage, keeping only its first 255 characters. Status is written
     * before the voucher is read, so a success reply without data leaves "ok" in the map while the
     * exception reaches parseCreditsRsp.
     */
    public void parseAwardIntegralResp(String body, Map<String, String> map) {
        WfzBaseResp<AwardIntegralResp> wfzResp = JSON.parseObject(body, new TypeReference<WfzBaseResp<AwardIntegralResp>>(AwardIntegralResp.class) {
        });
        if (Objects.equals(wfzResp.getCode(), 0)) {
            map.put("status", "ok");
            map.put("bizId", wfzResp.getData().getVoucher().toString());
        } else {
            map.put("status", "fail");
            String errorMsg = wfzResp.getMessage();
            // Example: a 300-character message keeps characters 0 to 254; a null message stays
            // null because StringUtils.length returns 0 for it.
            if (StringUtils.length(errorMsg)>255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            map.put("errorMessage", errorMsg);
        }
    }

    /**
     * Same rules as parseAwardIntegralResp, but typed to the deduction reply.
     */
    public void parseReduceIntegralResp(String body,  Map<String, String> map) {
        WfzBaseResp<ReduceIntegralResp> wfzResp = JSON.parseObject(body, new TypeReference<WfzBaseResp<ReduceIntegralResp>>(ReduceIntegralResp.class) {
        });

        if (Objects.equals(wfzResp.getCode(), 0)) {
            map.put("status", "ok");
            map.put("bizId", wfzResp.getData().getVoucher().toString());
        } else {
            map.put("status", "fail");
            String errorMsg = wfzResp.getMessage();
            if (StringUtils.length(errorMsg)>255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            map.put("errorMessage", errorMsg);
        }
    }

    /**
     * The goods code prefix stored by getVirtualRequest picks the parser here; for any other code
     * the supplier body is returned unchanged.
     */
    public String getVirtualResponse(SupplierRequest request, String body) {
        Map<String, String> params = request.getAuthParams();
        String goodsNum = params.get("params");
        String uid = params.get("uid");
        if (goodsNum.startsWith(VIRTUAL_CREDITS_PRE)) {

            return getVirtualCreditsResponse(body, uid, request.getAppId());
        } else if (goodsNum.startsWith(VIRTUAL_RECHARGE_PRE)) {

            return getVirtualRechargeResponse(body, uid, request.getAppId());
        }
        return body;
    }

    /**
     * Coupon replies give status "success" (not "ok" as in parseCreditsRsp) with an empty
     * supplierBizId, since the body is parsed only as a raw WfzBaseResp and no voucher is read. A
     * blank body throws ThirdpatyException instead of producing a fail map.
     */
    private String getVirtualRechargeResponse(String body, String uid, String appId) {
        Map<String, String> talrevexDoc = new HashMap<>();
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("五芳斋，充值商品定制，返回结果为空");
        }
        try {

            WfzBaseResp wfzResp = JSON.parseObject(body, WfzBaseResp.class);
            if (Objects.equals(wfzResp.getCode(), 0)) {
                talrevexDoc.put("status", "success");
                talrevexDoc.put("supplierBizId", "");
            } else {
                talrevexDoc.put("status", "fail");
                String errorMsg = wfzResp.getMessage();
                if (StringUtils.length(errorMsg)>255) {
                    errorMsg = errorMsg.substring(0, 255);
                }

                talrevexDoc.put("errorMessage", errorMsg);
            }
            // The balance is queried after either outcome. If that query throws, the catch keeps a
            // "success" status and only fills in a missing or failed one.
            talrevexDoc.put("credits", getCredits(uid, appId));
        } catch (Exception e) {
            LOGGER.error("五芳斋，充值商品定制，结果解析错误:{}", body, e);
            if (!"success".equals(talrevexDoc.get("status"))) {
                talrevexDoc.put("status", "fail");
                talrevexDoc.put("errorMessage", "注券接口响应解析错误");
            }
        }
        return JSON.toJSONString(talrevexDoc);
    }

    /**
     * Like the coupon variant, but typed to the award reply so that the voucher becomes
     * supplierBizId; the blank-body message is shared with the coupon path.
     */
    private String getVirtualCreditsResponse(String body, String uid, String appId) {
        Map<String, String> talrevexDoc = new HashMap<>();
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("五芳斋，充值商品定制，返回结果为空");
        }
        try {

            WfzBaseResp<AwardIntegralResp> wfzResp = JSON.parseObject(body, new TypeReference<WfzBaseResp<AwardIntegralResp>>(AwardIntegralResp.class) {
            });
            if (Objects.equals(wfzResp.getCode(), 0)) {
                talrevexDoc .put("status", "success");
                talrevexDoc .put("supplierBizId", wfzResp.getData().getVoucher().toString());
            } else {
                talrevexDoc .put("status", "fail");
                String errorMsg = wfzResp.getMessage();
                if (StringUtils.length(errorMsg)>255) {
                    errorMsg = errorMsg.substring(0, 255);
                }

                talrevexDoc .put("errorMessage", errorMsg);
            }
            talrevexDoc .put("credits", getCredits(uid, appId));
        } catch (Exception e) {
            LOGGER.error("五芳斋，充值商品定制，结果解析错误:{}", body, e);
            if (!"success".equals(talrevexDoc.get("status"))) {
                talrevexDoc .put("status", "fail");
                talrevexDoc .put("errorMessage", "积分兑换响应解析错误");
            }
        }
        return JSON.toJSONString(talrevexDoc);
    }

    /**
     * Builds the deduction POST. uid is sent as the card number, orderNum as the cashier serial
     * and description as the remark, while mobile is sent as an empty string.
     */
    private HttpPost getSubCreditsRequest(Map<String, String> params, String appId) {

        WfzTokenBean wfzTokenBean = getToken(appId);
        HttpPost httpPost = new HttpPost(WuFangZhaiConfig.Api.TRADE_REDUCE_INTEGRAL.getApiAbsolutePath(wuFangZhaiConfig));

        ReduceIntegralReq reduceIntegralReq = new ReduceIntegralReq();
        reduceIntegralReq.setBrandId(wfzTokenBean.getBrandId().longValue());
        reduceIntegralReq.setCardNo(params.get("uid"));
        reduceIntegralReq.setMerchantNo(wfzTokenBean.getMerchantNo());
        // credits must be a decimal string; otherwise new BigDecimal throws NumberFormatException
        // and the caller gets no request.
        reduceIntegralReq.setIntegralValue(new BigDecimal(params.get("credits")));
        reduceIntegralReq.setCashierSerial(params.get("orderNum"));
        reduceIntegralReq.setRemark(params.get("description"));
        reduceIntegralReq.setMobile("");

        WfzReq req = new WfzReq();
        req.setAccessToken(wfzTokenBean.getAccessToken());
        req.setCiphertext(JSON.toJSONString(reduceIntegralReq));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(req), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;
    }

    /**
     * Mirrors getSubCreditsRequest for the award endpoint, minus the mobile field.
     */
    private HttpPost getAddCreditsRequest(Map<String, String> params, String appId) {

        WfzTokenBean wfzTokenBean = getToken(appId);
        HttpPost httpPost = new HttpPost(WuFangZhaiConfig.Api.TRADE_AWARD_INTEGRAL.getApiAbsolutePath(wuFangZhaiConfig));

        AwardIntegralReq awardIntegralReq = new AwardIntegralReq();
        awardIntegralReq.setBrandId(wfzTokenBean.getBrandId().longValue());
        awardIntegralReq.setCardNo(params.get("uid"));
        awardIntegralReq.setMerchantNo(wfzTokenBean.getMerchantNo());
        awardIntegralReq.setIntegralValue(new BigDecimal(params.get("credits")));
        awardIntegralReq.setCashierSerial(params.get("orderNum"));
        awardIntegralReq.setRemark(params.get("description"));

        //五芳斋定制参数，业务参数序列化后放入 ciphertext
        WfzReq req = new WfzReq();
        req.setAccessToken(wfzTokenBean.getAccessToken());
        req.setCiphertext(JSON.toJSONString(awardIntegralReq));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(req), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);
        return httpPost;
    }

    /**
     * 查询五芳斋会员卡可用积分
     *
     * @param uid 会员卡号
     * @return 可用积分，查询失败时为 null
     */
    private String getCredits(String uid, String appId) {
        // Each balance query first resolves the token, from cache or remotely, then posts a card
        // query with uid as the query string.
        WfzTokenBean wfzTokenBean = getToken(appId);
        CardQueryInfoReq req = new CardQueryInfoReq();
        req.setBrandId(wfzTokenBean.getBrandId());
        req.setMerchantNo(wfzTokenBean.getMerchantNo());
        req.setQueryStr(uid);

        //五芳斋定制参数，业务参数序列化后放入 ciphertext
        WfzReq wfzReq = new WfzReq();
        wfzReq.setAccessToken(wfzTokenBean.getAccessToken());
        wfzReq.setCiphertext(JSON.toJSONString(req));

        String url = WuFangZhaiConfig.Api.CARD_QUERY_INFO.getApiAbsolutePath(wuFangZhaiConfig);

        HttpPost httpPost = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(JSON.toJSONString(wfzReq), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        String resp = "";
        // HttpUtils.resetTimeOut is applied before execution. The body is read fully as UTF-8
        // inside try-with-resources, so the response is closed on every path.
        HttpUtils.resetTimeOut(httpPost);

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            resp = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            LOGGER.warn("五芳斋，查询积分，发送post请求异常，uid={}，url={},req={}", uid, url, JSON.toJSONString(req), e);
            // A network failure yields null rather than an exception, so callers can still return
            // their status without a balance.
            return null;
        }
        // Parsing sits outside the try, so malformed JSON or a missing card on a success reply
        // throws to the caller instead of returning null.
        WfzBaseResp<CardQueryInfoResp> result = JSON.parseObject(resp, new TypeReference<WfzBaseResp<CardQueryInfoResp>>(CardQueryInfoResp.class) {
        });
        if (Objects.equals(result.getCode(), 0)) {
            // longValue drops any fractional part; for example, an available balance of 12.9 is
            // returned as "12".
            long credits = result.getData().getCard().getIntegralAvailable().longValue();
            return String.valueOf(credits);
        } else {
            LOGGER.warn("五芳斋，查询积分，发送post请求失败，uid={}，resp={}", uid, resp);
            return null;
        }
    }

    /**
     * 查询五芳斋会员手机号
     *
     * @param uid 会员卡号
     * @return 手机号，查询失败时为 null
     */
    private String getMobile(String uid, String appId) {
        // Same card query as getCredits, but returns the membership mobile number.
        // getRechargeRequest uses it as the coupon recipient and passes a null result on
        // unchanged.
        WfzTokenBean wfzTokenBean = getToken(appId);
        CardQueryInfoReq req = new CardQueryInfoReq();
        req.setBrandId(wfzTokenBean.getBrandId());
        req.setMerchantNo(wfzTokenBean.getMerchantNo());
        req.setQueryStr(uid);

        //五芳斋定制参数，业务参数序列化后放入 ciphertext
        WfzReq wfzReq = new WfzReq();
        wfzReq.setAccessToken(wfzTokenBean.getAccessToken());
        wfzReq.setCiphertext(JSON.toJSONString(req));

        String url = WuFangZhaiConfig.Api.CARD_QUERY_INFO.getApiAbsolutePath(wuFangZhaiConfig);

        HttpPost httpPost = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(JSON.toJSONString(wfzReq), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        String resp = "";
        HttpUtils.resetTimeOut(httpPost);

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            resp = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            LOGGER.warn("五芳斋，查询手机号，发送post请求异常，uid={}，url={},req={}", uid, url, JSON.toJSONString(req), e);
            return null;
        }
        WfzBaseResp<CardQueryInfoResp> result = JSON.parseObject(resp, new TypeReference<WfzBaseResp<CardQueryInfoResp>>(CardQueryInfoResp.class) {
        });
        if (Objects.equals(result.getCode(), 0)) {

            return result.getData().getMembership().getMobile();
        } else {
            LOGGER.warn("五芳斋，查询手机号，发送post请求失败，uid={}，resp={}", uid, resp);
            return null;
        }
    }

    /**
     * Picks credentials by app: a blank appId uses the default username and password, while any
     * other is looked up in the per-app config. Tokens are cached under clientId and username, so
     * apps configured with the same account share one token.
     */
    public WfzTokenBean getToken(String appId) {
        String userName;
        String pwd;

        if(StringUtils.isBlank(appId)){
            userName = wuFangZhaiConfig.getUsername();
            pwd = wuFangZhaiConfig.getPassword();
        }else {
            userName = wuFangZhaiConfig.getConfigByAppIdIfNullThrowEx(appId).getUsername();
            pwd = wuFangZhaiConfig.getConfigByAppIdIfNullThrowEx(appId).getPassword();
        }

        //缓存key，clientId以及username
        String cacheKey = String.format(CACHE_TOKEN_KEY_FORMAT, wuFangZhaiConfig.getClientId(),userName);
        String cacheToken = advancedCacheClient.get(cacheKey);

        //缓存命中，直接返回
        if (StringUtils.isNotBlank(cacheToken)) {
            return JSON.parseObject(cacheToken, WfzTokenBean.class);
        }
        //缓存未命中，加锁后请求接口获取token
        String lockKey = String.format(LOCK_TOKEN_KEY_FORMAT, wuFangZhaiConfig.getClientId(),userName);
        //分布式锁
        RedisLock lock = redisAtomicClient.getLock(lockKey, 2);
        if (lock == null) {
            throw new ThirdpatyException("五芳斋，请求token，获取分布式锁失败");
        }

        try {
            String url = WuFangZhaiConfig.Api.GET_TOKEN.getApiAbsolutePath(wuFangZhaiConfig);
            HttpPost httpPost = new HttpPost(url);

            // The token endpoint takes a form-encoded body, unlike the JSON bodies of the other
            // calls.
            httpPost.addHeader(HTTP_HEADER_CONTENT_TYPE, FORM_TYPE);
            Map<String, String> map = new HashMap<>();
            map.put("client_id", wuFangZhaiConfig.getClientId());
            map.put("client_secret", wuFangZhaiConfig.getClientSecret());
            map.put("grant_type", wuFangZhaiConfig.getGrantType());
            map.put("scope", wuFangZhaiConfig.getScope());
            map.put("username", userName);
            map.put("password", pwd);
            //日志中不输出密钥与密码
            Map<String, String> logMap = new HashMap<>(map);
            logMap.remove("client_secret");
            logMap.remove("password");
            LOGGER.info("五芳斋，请求token入参 param:{}", JSON.toJSONString(logMap));
            List<NameValuePair> params = new ArrayList<>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            //将参数进行urlencode
            httpPost.setEntity(new UrlEncodedFormEntity(params, Charset.forName("utf-8")));
            String resp = null;
            HttpUtils.resetTimeOut(httpPost);

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                resp = EntityUtils.toString(entity, "UTF-8");
            } catch (IOException e) {
                LOGGER.warn("五芳斋，请求token，异常，请求参数params={}", JSON.toJSONString(logMap), e);
                throw new ThirdpatyException("五芳斋，请求token，异常");
            }
            // A blank reply and an IO error both end in ThirdpatyException, and the finally block
            // still releases the lock.
            if (StringUtils.isBlank(resp)) {
                throw new ThirdpatyException("五芳斋，请求token，失败");
            }
            WfzTokenBean wfzTokenBean = JSON.parseObject(resp, WfzTokenBean.class);
            LOGGER.info("五芳斋，请求token响应 brandId:{}", wfzTokenBean == null ? null : wfzTokenBean.getBrandId());
            // An error reply (no access token) is not cached, so the next call asks again.
            if (wfzTokenBean == null || StringUtils.isBlank(wfzTokenBean.getAccessToken())) {
                throw new ThirdpatyException("五芳斋，请求token，失败");
            }
            // The whole bean, including brandId and merchantNo, is cached as JSON for one hour, so
            // later calls in that hour read all three from the cache without a remote request.
            advancedCacheClient.set(cacheKey, JSON.toJSONString(wfzTokenBean), 1, TimeUnit.HOURS);
            return wfzTokenBean;
        } finally {
            // Unlocking in finally frees the lock on every exit from the try, including each
            // thrown ThirdpatyException.
            lock.unlock();
        }
    }
}
