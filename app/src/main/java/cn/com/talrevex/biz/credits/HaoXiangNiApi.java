/*
 * Builds signed JSON POST requests for a remote member-points service and turns its replies into
 * the flat status JSON the caller expects. Callers pass a URL whose query string carries uid,
 * credits, description or params. That query is parsed into a map, the uid is resolved to a nick
 * and platform by a live member lookup, and the fields are gathered into a map that is signed with
 * the app secret just before it is serialized. Deduct, add and coupon-send requests are returned
 * unsent for the caller to execute. Balance, member and token lookups are executed here through
 * the shared HTTP client. Every request carries an access token from getToken, which is cached in
 * Redis and refreshed under a distributed lock.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.HaoXiangNiConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.dto.haoxiangni.resp.AccessTokenRegisterResponse;
import cn.com.talrevex.dto.haoxiangni.resp.CouponSendListResponse;
import cn.com.talrevex.dto.haoxiangni.resp.CustomerBasicInfoGetResponse;
import cn.com.talrevex.dto.haoxiangni.resp.PointAddResponse;
import cn.com.talrevex.dto.haoxiangni.resp.PointInfoGetResponse;
import cn.com.talrevex.dto.haoxiangni.resp.PointReduceResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.AccessTokenDetail;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CouponSendInfo;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CustomerBasicInfo;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CustomerPointInfo;
import cn.com.talrevex.dto.haoxiangni.resp.basis.NickInfo;
import cn.com.talrevex.dto.haoxiangni.resp.basis.coupon.FailedCustomerInfo;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.haoxiangni.SignUtils;
import cn.com.talrevex.wolf.cache.AdvancedCacheClient;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.redis.RedisLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call fields: each request is built in local maps, and the only state shared between
 * calls is the token cache and lock in Redis.
 */
@Service
public class HaoXiangNiApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(HaoXiangNiApi.class);

    /**
     * Keyed by app key and group id, so each account and group pair caches its own token; the
     * cached value is the whole token detail as JSON, not just the token string.
     */
    private static final String CACHE_TOKEN_KEY_FORMAT = "haoXiangNiToken_%s_%s";

    /**
     * Lock key for the same app key and group id pair, held only while one caller fetches a fresh
     * token after a cache miss.
     */
    private static final String LOCK_TOKEN_KEY_FORMAT = "haoXiangNiLock_%s_%s";

    @Autowired
    private HaoXiangNiConfig haoXiangNiConfig;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * This field and advancedCacheClient are both injected from the bean named redisTemplate, used
     * through two client types: this one for the lock, the other for the token cache.
     */
    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    @Resource(name = "redisTemplate")
    private AdvancedCacheClient advancedCacheClient;

    /**
     * Returns false when no app ids are configured; otherwise returns whether appId is in the
     * configured set.
     */
    public Boolean isHaoXiangNi(Long appId){
        Set<Long> appIds = haoXiangNiConfig.getAppIds();

        if (null == appIds){
            return false;
        }

        return appIds.contains(appId);
    }

    public HttpRequestBase getSubCreditsMessage(CreditsMessage message) {
        String url = message.getHttpUrl();
        // Everything after the first '?' is treated as the query string; if the URL has no '?',
        // indexOf gives -1 and the whole URL is parsed as parameters.
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        // Building the request is not purely local: getSubCreditsRequest calls the member lookup,
        // and the token endpoint on a cache miss, so this can throw ThirdpatyException before
        // anything is sent.
        return getSubCreditsRequest(params);
    }

    /**
     * Same parsing as the CreditsMessage overload; only the type the URL comes from differs.
     */
    public HttpRequestBase getSubCreditsMessage(SubCreditsMsgWrapper message) {
        String url = message.getHttpUrl();
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        return getSubCreditsRequest(params);
    }

    private HttpPost getSubCreditsRequest(Map<String, String> params){
        HttpPost httpPost = new HttpPost(HaoXiangNiConfig.Api.POINT_REDUCE.getApiAbsolutePath(haoXiangNiConfig));

        Map<String,Object> map = Maps.newHashMap();
        map.put("appKey",haoXiangNiConfig.getAppKey());
        // The nonce is the current time in milliseconds and is part of the signed fields.
        map.put("nonce",System.currentTimeMillis());
        map.put("accessToken",getToken());
        map.put("groupId",haoXiangNiConfig.getGroupId());

        // The uid from the query string is sent to the member lookup as the union id, and the nick
        // and platform it returns identify the member to the points API.
        NickInfo nickInfo = getNickInfo(params.get("uid"));
        map.put("nick",nickInfo.getNick());
        map.put("platform",nickInfo.getPlatform());
        map.put("integralAccount",haoXiangNiConfig.getIntegralAccount());
        // The credits value is forwarded as the raw query string, with no parsing or range check
        // here.
        map.put("point",params.get("credits"));
        map.put("reduceType",3);
        String desc = params.get("description");
        // Remarks are capped at 100 characters, so a 150-character description is cut to its first
        // 100; a null or blank description is replaced by a fixed default remark.
        if (StringUtils.isNotBlank(desc)){
            if (desc.length() > 100) {
                desc = desc.substring(0, 100);
            }
        } else {
            desc = "扣积分";
        }
        map.put("remark",desc);

        // The signature covers every entry put into the map up to this point, so any field added
        // after this line would be sent unsigned; sign must stay the last entry.
        map.put("sign", SignUtils.getSign(map, haoXiangNiConfig.getAppSecret()));

        // The body is the JSON of the whole map, including the sign, encoded as UTF-8.
        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map),"UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");

        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Same flow as the deduct path, but the request targets the add endpoint, sends a sendType
     * field where deduct sends reduceType, and uses a different default remark.
     */
    public HttpRequestBase getAddCreditsMessage(CreditsMessageDto message) {
        String httpUrl = message.getHttpUrl();
        String getRequestParamStr = httpUrl.substring(httpUrl.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(getRequestParamStr);
        return getAddCreditsRequest(params);
    }

    private HttpPost getAddCreditsRequest(Map<String, String> params){
        HttpPost httpPost = new HttpPost(HaoXiangNiConfig.Api.POINT_ADD.getApiAbsolutePath(haoXiangNiConfig));

        Map<String, Object> map = Maps.newHashMap();
        map.put("appKey", haoXiangNiConfig.getAppKey());
        map.put("nonce", System.currentTimeMillis());
        map.put("accessToken", getToken());
        map.put("groupId", haoXiangNiConfig.getGroupId());

        NickInfo nickInfo = getNickInfo(params.get("uid"));
        map.put("nick", nickInfo.getNick());
        map.put("platform", nickInfo.getPlatform());
        map.put("integralAccount", haoXiangNiConfig.getIntegralAccount());
        map.put("point", params.get("credits"));

        map.put("sendType", 1);
        String desc = params.get("description");
        if (StringUtils.isNotBlank(desc)) {
            if (desc.length() > 100) {
                desc = desc.substring(0, 100);
            }
        } else {
            desc = "加积分";
        }

        map.put("remark",desc);
        map.put("sign", SignUtils.getSign(map, haoXiangNiConfig.getAppSecret()));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map), "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");

        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Never throws for a bad reply. A blank body, or any exception while parsing, yields status
     * fail with a fixed message. A null addCredits also ends as fail, because unboxing it inside
     * the try throws and the catch handles it. The result is always a JSON object string.
     */
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        Map<String,String> map = new HashMap<>();
        if (StringUtils.isBlank(body)) {
            map.put("status", "fail");
            map.put("errorMessage", "好想你新增/扣减积分接口返回为空");
        } else {
            try {
                if (addCredits){
                    parseAwardIntegralResp(body, map, authParams);
                } else {
                    parseReduceIntegralResp(body, map, authParams);
                }
            } catch (Exception e){
                LOGGER.error("好想你新增/扣减积分接口解析错误:{}--是否新增:{}", body, addCredits, e);
                map.put("status", "fail");
                map.put("errorMessage", "好想你新增/扣减积分解析结果错误");
            }
        }
        return JSONObject.toJSONString(map);
    }

    private void parseAwardIntegralResp(String body, Map<String,String> map, Map<String, String> authParams) {
        PointAddResponse response = JSON.parseObject(body, PointAddResponse.class);
        // If the success flag is set but the result is missing, reading availPoint throws; through
        // parseCreditsRsp that becomes a parse failure.
        if (response.getSuccess()) {
            CustomerPointInfo customerPointInfo = response.getResult();
            map.put("status", "ok");
            map.put("bizId", response.getRequestId());
            // The balance after the change is written as the decimal string of its long value, for
            // example an available balance of 1200 becomes "1200".
            map.put("credits", customerPointInfo.getAvailPoint().longValue() + "");
        } else {
            LOGGER.warn("好想你，加积分，失败，params={} response={}", JSON.toJSONString(authParams), JSON.toJSONString(response));
            map.put("status", "fail");
            String errorMsg = response.getMsg();
            // Messages are cut to 255 characters, so a 300-character message keeps its first 255;
            // a null message passes this check because StringUtils.length returns 0 for null.
            if (StringUtils.length(errorMsg) > 255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            map.put("errorMessage", errorMsg);
        }
    }

    /**
     * Public, unlike the add parser: when called directly, parse exceptions reach the caller
     * instead of being turned into fail.
     */
    public void parseReduceIntegralResp(String body, Map<String,String> map, Map<String, String> authParams) {
        PointReduceResponse response = JSON.parseObject(body, PointReduceResponse.class);
        if (response.getSuccess()) {
            CustomerPointInfo customerPointInfo = response.getResult();
            map.put("status", "ok");
            map.put("bizId", response.getRequestId());
            map.put("credits", customerPointInfo.getAvailPoint().longValue() + "");
        } else {
            LOGGER.warn("好想你，减积分，失败，params={} response={}", JSON.toJSONString(authParams), JSON.toJSONString(response));
            map.put("status", "fail");
            String errorMsg = response.getMsg();
            if (StringUtils.length(errorMsg) > 255) {
                errorMsg = errorMsg.substring(0, 255);
            }
            map.put("errorMessage", errorMsg);
        }
    }

    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String,String> params = AssembleTool.getUrlParams(paramsStr);
        // Stores the parsed query on the request so that getVirtualResponse can later read the uid
        // from it; this call must come before getVirtualResponse for the same request.
        request.setAuthParams(params);
        return getRechargeRequest(params);
    }

    /**
     * 获取充值商品发券请求
     */
    private HttpRequestBase getRechargeRequest(Map<String,String> params){
        HttpPost httpPost = new HttpPost(HaoXiangNiConfig.Api.STORE_COUPON_SEND.getApiAbsolutePath(haoXiangNiConfig));

        Map<String,Object> map = Maps.newHashMap();
        map.put("appKey",haoXiangNiConfig.getAppKey());
        map.put("nonce",System.currentTimeMillis());
        map.put("accessToken",getToken());
        map.put("groupId",haoXiangNiConfig.getGroupId());

        JSONObject customerNickInfo = new JSONObject();
        NickInfo nickInfo = getNickInfo(params.get("uid"));
        customerNickInfo.put("nick",nickInfo.getNick());
        customerNickInfo.put("platform",nickInfo.getPlatform());
        // The coupon API takes a list of members; this request always sends a single-element list
        // for the one uid.
        map.put("customerNickInfo",Lists.newArrayList(customerNickInfo));
        // The coupon code is taken from the query parameter named params.
        map.put("couponCode",params.get("params"));
        map.put("sendChannelType",2);
        map.put("shopId",haoXiangNiConfig.getShopId());

        map.put("sign",SignUtils.getSign(map,haoXiangNiConfig.getAppSecret()));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map),"UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");

        httpPost.setEntity(stringEntity);

        return httpPost;
    }

    /**
     * Reads the uid from the parameters that getVirtualRequest stored on this request.
     */
    public String getVirtualResponse(SupplierRequest request,String body) {
        Map<String,String> params = request.getAuthParams();
        String uid = params.get("uid");
        return getVirtualRechargeResponse(body,uid);
    }

    private String getVirtualRechargeResponse(String body,String uid){
        Map<String,String> talrevexDoc  = new HashMap<>();

        // Unlike the credits path, a blank body is thrown as ThirdpatyException instead of being
        // returned as fail.
        if (StringUtils.isBlank(body)){
            throw new ThirdpatyException("好想你，充值商品定制，返回结果为空");
        }

        try{
            CouponSendListResponse response = JSON.parseObject(body,CouponSendListResponse.class);
            // Success needs both the success flag and at least one delivered coupon; a reply with
            // success true and a successCount of 0 is reported as fail.
            if (response.getSuccess() && response.getResult().getSuccessCount() > 0){
                    talrevexDoc.put("status", "success");
                    talrevexDoc.put("supplierBizId",response.getRequestId());
            } else{
                LOGGER.warn("好想你，充值商品定制，失败，uid={} resp={}", uid, JSON.toJSONString(response));
                talrevexDoc.put("status", "fail");
                String errorMsg = response.getMsg();
                // When the result lists failed members, the first one's failure message replaces
                // the top-level msg.
                if (response.getResult() != null) {
                    CouponSendInfo couponSendInfo = response.getResult();
                    if (couponSendInfo.getFailedCount() > 0
                        && CollectionUtils.isNotEmpty(couponSendInfo.getFailedCustomerInfo())) {
                        FailedCustomerInfo failedCustomerInfo = couponSendInfo.getFailedCustomerInfo().get(0);
                        errorMsg = failedCustomerInfo.getFailedMessage();
                    }
                }

                if (StringUtils.length(errorMsg) > 255) {
                    errorMsg = errorMsg.substring(0, 255);
                }
                talrevexDoc.put("errorMessage", errorMsg);
            }

            // The balance is looked up on both success and failure. If this lookup throws, the
            // catch below keeps a success already set, and the reply carries no credits.
            talrevexDoc.put("credits",getCredits(uid));
        } catch (Exception e){
            LOGGER.error("好想你，充值商品定制，结果解析错误:{}",body,e);
            // Keeps a success that was recorded before the exception; only an unfinished or failed
            // outcome is overwritten with the parse-error message.
            if (!"success".equals(talrevexDoc.get("status"))) {
                talrevexDoc.put("status", "fail");
                talrevexDoc.put("errorMessage","注券接口响应解析错误");
            }
        }

        // The reply can carry status, supplierBizId, errorMessage and credits; credits is missing
        // if the balance lookup threw.
        return JSON.toJSONString(talrevexDoc);
    }

    /**
     * Runs a synchronous HTTP call. An I/O error, a blank body or an unsuccessful reply each throw
     * ThirdpatyException, so a returned value is always a balance string.
     */
    public String getCredits(String uid) {
        String url = HaoXiangNiConfig.Api.CONSUMER_POINT_INFO_GET
                .getApiAbsolutePath(haoXiangNiConfig);
        final HttpPost httpPost = new HttpPost(url);

        Map<String, Object> map = new HashMap<>();
        // 基本参数
        map.put("appKey", haoXiangNiConfig.getAppKey());
        map.put("nonce", System.currentTimeMillis());
        map.put("accessToken", getToken());
        map.put("groupId", haoXiangNiConfig.getGroupId());

        NickInfo nickInfo = getNickInfo(uid);
        map.put("nick", nickInfo.getNick());
        map.put("platform", nickInfo.getPlatform());
        map.put("integralAccount", haoXiangNiConfig.getIntegralAccount());
        // Signed over the base fields plus nick, platform and integralAccount, all of which are
        // set before this line.
        map.put("sign", SignUtils.getSign(map, haoXiangNiConfig.getAppSecret()));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map),"UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        String resp = null;
        // try-with-resources closes the response once the body has been read into a string.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            resp = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            LOGGER.warn("好想你，获取用户积分，异常，请求参数params={}", JSON.toJSONString(map), e);
            throw new ThirdpatyException("好想你，获取用户积分，异常");
        }

        String credits;
        if (StringUtils.isBlank(resp)) {
            throw new ThirdpatyException("好想你，获取用户积分，失败");
        } else {
            PointInfoGetResponse response = JSON.parseObject(resp, PointInfoGetResponse.class);
            if (!response.getSuccess()) {
                LOGGER.warn("好想你，获取用户积分，失败，请求参数params={},response={}", JSON.toJSONString(map), JSON.toJSONString(response));
                throw new ThirdpatyException("好想你，获取用户积分，失败");
            } else {
                // The balance becomes a string from its long value, in the same way as in the add
                // and deduct parsers.
                credits = String.valueOf(response.getResult().getAvailPoint().longValue());
            }
        }

        return credits;
    }

    /**
     * 获取会员详情
     */
    public NickInfo getNickInfo(String wechatUnionId){
        // Each call is a full HTTP round trip with no caching, so every request built in this
        // class does one member lookup in addition to any token fetch.
        String url = HaoXiangNiConfig.Api.CUSTOMER_INFO_4_THIRD_PARTY_GET
                .getApiAbsolutePath(haoXiangNiConfig);
        final HttpPost httpPost = new HttpPost(url);

        Map<String,Object> map = new HashMap<>();
        map.put("appKey",haoXiangNiConfig.getAppKey());
        map.put("nonce",System.currentTimeMillis());
        map.put("accessToken",getToken());
        map.put("groupId",haoXiangNiConfig.getGroupId());
        // The parameter is sent under the key wechatUnionid exactly as spelled here, and it is
        // covered by the sign.
        map.put("wechatUnionid",wechatUnionId);
        map.put("sign", SignUtils.getSign(map,haoXiangNiConfig.getAppSecret()));

        StringEntity stringEntity = new StringEntity(JSON.toJSONString(map),"UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        String resp = null;
        try (final CloseableHttpResponse response = httpClient.execute(httpPost)){
            resp = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            LOGGER.warn("好想你，请求获取会员详情，异常，请求参数params={}", JSON.toJSONString(map), e);
            throw new ThirdpatyException("好想你，请求获取会员详情，异常");
        }

        // A blank body and an unsuccessful reply both throw; only a successful reply reaches the
        // nick list.
        if(StringUtils.isBlank(resp)){
            throw new ThirdpatyException("好想你，请求获取会员详情，失败");
        }else{
            final CustomerBasicInfoGetResponse response = JSON.parseObject(resp, CustomerBasicInfoGetResponse.class);
            if(!response.getSuccess()) {
                LOGGER.warn("好想你，请求获取会员详情，失败，params={} response={}", JSON.toJSONString(map), JSON.toJSONString(response));
                throw new ThirdpatyException("好想你，请求获取会员详情，失败");
            } else {
                CustomerBasicInfo customerBasicInfo = response.getResult();
                // Returns the first entry of the member's nick list.
                return customerBasicInfo.getNickInfoList().get(0);
            }
        }
    }

    /**
     * Serves the token from the cache when present. On a miss, it takes the distributed lock,
     * requests a new token, caches the token detail with a time to live taken from its expiry, and
     * returns the token string. Every request builder calls this first.
     */
    public String getToken(){
        String cacheKey = String.format(CACHE_TOKEN_KEY_FORMAT,
                haoXiangNiConfig.getAppKey(),
                haoXiangNiConfig.getGroupId());
        String cacheToken = advancedCacheClient.get(cacheKey);
        if (StringUtils.isNotBlank(cacheToken)) {
            // The cache holds the serialized AccessTokenDetail, so it is parsed back and only the
            // token string is returned.
            AccessTokenDetail tokenDetail = JSON.parseObject(cacheToken, AccessTokenDetail.class);
            return tokenDetail.getAccessToken();
        }
        String lockKey =  String.format(LOCK_TOKEN_KEY_FORMAT,
                haoXiangNiConfig.getAppKey(),
                haoXiangNiConfig.getGroupId());
        // If the lock cannot be obtained, the call fails at once rather than waiting, so callers
        // that miss the cache while another caller holds the lock receive ThirdpatyException.
        RedisLock lock = redisAtomicClient.getLock(lockKey, 2L);
        if (lock == null) {
            throw new ThirdpatyException("好想你，请求token，获取分布式锁失败");
        }
        try {
            String url = HaoXiangNiConfig.Api.ACCESS_TOKEN_REGISTER
                    .getApiAbsolutePath(haoXiangNiConfig);
            final HttpPost httpPost = new HttpPost(url);

            Map<String, Object> map = new HashMap<>();
            map.put("appKey", haoXiangNiConfig.getAppKey());
            map.put("groupId", haoXiangNiConfig.getGroupId());
            map.put("nonce", System.currentTimeMillis());
            // The token request is signed over appKey, groupId and nonce only, since no access
            // token exists yet.
            map.put("sign", SignUtils.getSign(map, haoXiangNiConfig.getAppSecret()));

            StringEntity stringEntity = new StringEntity(JSON.toJSONString(map),"UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);

            String resp = null;
            try (final CloseableHttpResponse response = httpClient.execute(httpPost)) {
                resp = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                LOGGER.warn("好想你，请求token，异常，请求参数params={}", JSON.toJSONString(map), e);
                throw new ThirdpatyException("好想你，请求token，异常");
            }

            if (StringUtils.isBlank(resp)) {
                throw new ThirdpatyException("好想你，请求token，失败");
            }

            // Failures in the token fetch throw from inside the try, so the finally block still
            // releases the lock.
            final AccessTokenRegisterResponse accessTokenRegisterResponse = JSON.parseObject(resp, AccessTokenRegisterResponse.class);
            if (!accessTokenRegisterResponse.getSuccess()) {
                LOGGER.warn("好想你，请求token，失败，params={},response={}", JSON.toJSONString(map), JSON.toJSONString(accessTokenRegisterResponse));
                throw new ThirdpatyException("好想你，请求token，失败");
            } else {
                AccessTokenDetail accessTokenDetail = accessTokenRegisterResponse.getResult();
                Date now = new Date();
                Date expireTime = accessTokenDetail.getExpiredTime();

                // 缓存比token实际过期提前10秒失效，至少1秒
                long seconds = Duration.between(now.toInstant(), expireTime.toInstant()).getSeconds() - 10;
                // Example: an expiry 7200 s away gives 7190, and one 5 s away gives -5, which the
                // next check raises to 1.
                int exp = (int) seconds;
                if (exp <= 0) {
                    exp = 1;
                }
                // Stores the whole token detail, not just the token, matching what the cache-hit
                // branch parses.
                advancedCacheClient.set(cacheKey, JSON.toJSONString(accessTokenDetail), exp, TimeUnit.SECONDS);
                return accessTokenDetail.getAccessToken();
            }
        } finally {
            // Runs on success and on every thrown failure after the lock was obtained.
            lock.unlock();
        }
    }
}
