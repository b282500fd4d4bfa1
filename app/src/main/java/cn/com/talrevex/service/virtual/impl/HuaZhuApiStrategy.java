/*
 * Builds and interprets card-registration requests for the HUAZHU virtual item channel, using an
 * access token shared through Redis. getVirtualRequest validates the order parameters and looks up
 * the app's subject to pick an appKey/appSecret pair from configuration. It then calls
 * getAccessToken, which, under a per-appId Redis lock, returns the cached token or fetches a new
 * one via requestForToken and caches it for 50 minutes. The token and the configured activity id
 * go into headers of a JSON POST. getVirtualResponse maps ResponseCode 200 to success and anything
 * else, or a parse failure, to fail with a message.
 */
package cn.com.talrevex.service.virtual.impl;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.HuazhuConfig;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.enums.redis.RedisKeyEnum;
import cn.com.talrevex.service.impl.AbstractTalrevexVirtualSupplier;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;
import cn.com.talrevex.thirdparty.enums.virtual.VirtualItemChannelEnum;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.redis.RedisLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class HuaZhuApiStrategy extends AbstractTalrevexVirtualSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(HuaZhuApiStrategy.class);

    private static final String LOGGER_PREFIX = "华住虚拟商品接口";

    //响应码
    private static final String RESPONSE_CODE_KEY = "ResponseCode";
    //响应业务数据内容
    private static final String RESPONSE_DATA_KEY = "BusinessCode";
    //响应描述
    private static final String RESPONSE_DESC_KEY = "CustomerDesc";
    //成功响应码值
    private static final Integer SUCCESS_CODE = 200;
    //请求token接口地址
    private static final String TOKEN_URL = "/api/BD/token";
    //发送请求地址
    private static final String RECEIVE_CARD_URL = "/api/BD/receiveCardRegister";

    private static final String Error4ConsumerMessage = "出了点小问题，请重新下单";


    //手机号格式校验正则
    private static final String PHONE_SIMPLE_REGULAR = "^1\\d{10}$";

    @Autowired
    private AppDAO appDAO;

    @Autowired
    private HuazhuConfig huazhuConfig;

    @Resource(name="stringRedisTemplate")
    private StringRedisTemplate redisTemplate;

    @Resource(name="httpClient")
    private CloseableHttpClient httpClient;

    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    /**
     * 获取AccessToken值,优先从缓存中读取
     * @return accessToken
     */
    public String getAccessToken(String appId,String secret){
        //token实例锁，防止出现token竞争获取问题
        String tokenLockKey = RedisKeyEnum.K6001.toString() + appId;
        RedisLock lock =  redisAtomicClient.getLock(tokenLockKey,3L);
        // A null lock aborts with 系统繁忙 instead of reading or refreshing the token unlocked.
        if (lock==null) {
            throw new ThirdpatyException("系统繁忙");
        }
        String token = "";
        // Cache read, token request and cache write all happen inside the lock, so a second caller
        // for the same appId finds the token the first one stored. The finally block releases the
        // lock even when requestForToken throws.
        try {
            String queryTokenKey = RedisKeyEnum.K6002.toString() + appId;
            token = redisTemplate.opsForValue().get(queryTokenKey);
            //如果缓存中获取不到token值，则重新请求接口获取
            if (StringUtils.isBlank(token)){
                LOGGER.info("华住虚拟商品接口,请求接口获取token,appId:{}",appId);
                token = requestForToken(appId,secret);
                //如果获取到正确的token值则在缓存中缓存,以appId为分组标识
                if (StringUtils.isNotBlank(token)){
                    // A blank token is not cached, so the next call asks the endpoint again;
                    // requestForToken normally throws before this point in that case.
                    redisTemplate.opsForValue().set(queryTokenKey,token,50, TimeUnit.MINUTES);
                }
            }else {
                LOGGER.info("华住虚拟商品接口,获取缓存中的token:{}",token);
            }
        }finally {
            lock.unlock();
        }
        return token;
    }

    /**
     * 请求接口获取token
     */
    private String requestForToken(String appId,String secret){
        Map<String, String> paramsMap = Maps.newHashMap();
        paramsMap.put("appId", appId);
        paramsMap.put("secret", secret);
        String url = huazhuConfig.getDomain()+TOKEN_URL;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(JSON.toJSONString(paramsMap), ContentType.APPLICATION_JSON));
        String response = "";
        // An IOException is only logged and leaves response empty, which the blank check below
        // turns into 获取Token失败.
        try (CloseableHttpResponse closeableHttpResponse = httpClient.execute(httpPost)){
            HttpEntity entity =  closeableHttpResponse.getEntity();
            response = EntityUtils.toString(entity, "UTF-8");
        }catch (IOException e){
            LOGGER.warn("华住虚拟商品接口获取Token失败",e);
        }
        LOGGER.info("华住虚拟商品接口,获取token接口返回结果:{}",response);
        if (StringUtils.isBlank(response)) {
            throw new ThirdpatyException("获取Token失败");
        }
        // The token is the DomainObj string. It is returned only when ResponseCode is 200 and
        // DomainObj is non-blank; otherwise CustomerDesc, or 请求接口失败 when that is blank, becomes
        // the exception message.
        JSONObject responseJson = JSONObject.parseObject(response);
        Integer responseCode = responseJson.getInteger(RESPONSE_CODE_KEY);
        String responseData = responseJson.getString("DomainObj");
        if (!responseCode.equals(SUCCESS_CODE) || StringUtils.isBlank(responseData)) {
            String responseDesc = responseJson.getString(RESPONSE_DESC_KEY);
            responseDesc = StringUtils.isNotBlank(responseDesc)?responseDesc:"请求接口失败";
            throw new ThirdpatyException(responseDesc);
        }
        return responseData;
    }

    @Override
    public String getVirtualTypeCode() {
        return VirtualItemChannelEnum.HUAZHU.getCode();
    }

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequestDto supplierRequest) {
        LOGGER.info("{},request={}",LOGGER_PREFIX, JSON.toJSONString(supplierRequest));
        Map<String, String> params = supplierRequest.getParams();
        String uid = params.get("uid");
        String orderNum = params.get("orderNum");
        String account = params.get("account");
        String goodsNum = params.get("bizParams");
        // All four entries must be non-blank: uid is sent as deviceNo, orderNum as orderNo,
        // account as mobile and bizParams as salesId.
        if (StringUtils.isAnyBlank(uid,orderNum,account,goodsNum)) {
            throw new ThirdpatyException("缺少必要参数");
        }
        if (!account.matches(PHONE_SIMPLE_REGULAR)) {
            throw new ThirdpatyException("手机号格式错误");
        }
        AppDO appDO = appDAO.getAppByCache(Long.valueOf(supplierRequest.getAppId()));
        // The app's subject, turned into a string, selects the entry in the subject-keyed config
        // map. The entry is cast to JSONObject below, so a value of another type throws
        // ClassCastException.
        Object appConfig = huazhuConfig.getAppConfigBySubjectMap().get(String.valueOf(appDO.getSubject()));
        if (Objects.isNull(appConfig)) {
            throw new ThirdpatyException("配置异常");
        }
        JSONObject appConfigJson =  (JSONObject)appConfig;
        String appKey = appConfigJson.getString("appKey");
        String appSecret = appConfigJson.getString("appSecret");
        //封装请求参数对象
        Map<String, Object> paramsMap = Maps.newHashMap();
        paramsMap.put("mobile", account);
        paramsMap.put("salesId", goodsNum);
        paramsMap.put("orderNo", orderNum);
        paramsMap.put("deviceNo", uid);
        HttpPost httpPost = new HttpPost(huazhuConfig.getDomain()+RECEIVE_CARD_URL);
        // Building the request can hit Redis and the token endpoint. appKey and appSecret are
        // passed as the token request's appId and secret, so the lock and the cache are keyed by
        // appKey.
        httpPost.setHeader("AccessToken",getAccessToken(appKey,appSecret));
        httpPost.setHeader("ActivityID",huazhuConfig.getActivityId());
        httpPost.setEntity(new StringEntity(JSON.toJSONString(paramsMap), ContentType.APPLICATION_JSON));
        return httpPost;
    }


    @Override
    public String getVirtualResponse(SupplierRequestDto request, String body) {
        JSONObject result = new JSONObject();
        try {
            // Any failure while parsing, such as a body that is not JSON, is caught below and
            // reported as fail with the exception message. Example: {"ResponseCode":200} yields
            // {"status":"success"}, while {"ResponseCode":500,"CustomerDesc":"x"} yields status
            // fail with errorMessage x.
            JSONObject responseJson = JSONObject.parseObject(body);
            LOGGER.info("华住虚拟商品接口,兑换结果=[{}],订单ID:{}",body,request.getOrderId());
            Integer responseCode = responseJson.getInteger(RESPONSE_CODE_KEY);
            if (SUCCESS_CODE.equals(responseCode)) {
                result.put("status","success");
            }else {
                result.put("status","fail");
                result.put("errorMessage",responseJson.getString(RESPONSE_DESC_KEY));
            }
        }catch (Exception e){
            result.put("status","fail");
            result.put("errorMessage",e.getMessage());
            LOGGER.info(LOGGER_PREFIX+",解析虚拟商品兑换请求结果异常,orderId="+request.getOrderId(),e);
        }
        return result.toJSONString();
    }

    @Override
    public String getDefaultError4ConsumerMessage(){
        return Error4ConsumerMessage;
    }

}
