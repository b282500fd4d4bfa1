/*
 * Spring service that adds or subtracts a member's points on a remote service with form POSTs and
 * turns the JSON reply into a status map serialized as a JSON string. Each request builder puts
 * the appId into the message's own authParams and builds the form with buildCommonCreditsParams;
 * parseCreditsRsp later reads orderNum, uid and appId from that same map. Every form carries a
 * token from getToken, which reads a per-app cache entry and, on a miss, fetches a new one in
 * refreshToken under a per-app Redis lock and caches it for 50 minutes. When a successful reply
 * lacks a balance, getIntegralBalance queries it through doPost.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.constant.DisuConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.wolf.cache.AdvancedCacheClient;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.redis.RedisLock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisuApiStrategy implements ApiStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(DisuApiStrategy.class);

    /**
     * Supplies the domain, endpoint paths, app key and secret, enterprise and shop codes, and the
     * type and changeType codes that separate adding from subtracting.
     */
    @Autowired
    private DisuConfig disuConfig;

    /**
     * Both clients come from the same bean name; this one stores tokens under getTokenKey.
     */
    @Resource(name = "redisTemplate")
    private AdvancedCacheClient advancedCacheClient;

    /**
     * Provides the per-app lock refreshToken takes, so concurrent cache misses fetch only one new
     * token.
     */
    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        Map<String, String> authParams = message.getSubCreditsMsg().getAuthParams();
        // Kept in this request's authParams for the balance fallback in parseCreditsRsp, which
        // receives no appId of its own.
        Long appId = message.getSubCreditsMsg().getAppId();
        authParams.put("appId", String.valueOf(appId));
        // Adding and subtracting post to the same endpoint and differ only in the type and
        // changeType fields.
        HttpPost httpPost = new HttpPost(disuConfig.getDomain().concat(disuConfig.getIntegralChangeUrl()));
        //扣积分
        List<NameValuePair> params = this.buildCommonCreditsParams(authParams,
                disuConfig.getSubCreditsType(), disuConfig.getSubCreditsChangeType(), appId);
        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LOG.error("星河 扣减积分请求错误:" + e.getMessage(), e);
            return null;
        }
        formEntity.setContentType("application/x-www-form-urlencoded");
        httpPost.setEntity(formEntity);
        LOG.info("星河减积分，req={}", JSON.toJSONString(params));
        return httpPost;
    }

    //封装请求参数
    private List<NameValuePair> buildCommonCreditsParams(Map<String, String> params, Integer type, Integer changeType, Long appId) {
        // Builds the nine form fields shared by add and subtract; params must hold uid, credits
        // and orderNum.
        List<NameValuePair> result = new ArrayList<>();
        //请求token
        String token = getToken(appId);
        // getToken may wait on a lock or a token fetch, and can return null, in which case the
        // field is still sent.
        result.add(new BasicNameValuePair("token", token));

        //企业微信号，抽到配置文件
        result.add(new BasicNameValuePair("entMicroSignal", disuConfig.getEntMicroSignal()));

        //混合账户unionid
        result.add(new BasicNameValuePair("unionid", params.get("uid")));

        //店铺代码，抽到配置文件
        result.add(new BasicNameValuePair("factoryCode", disuConfig.getFactoryCode()));

        //积分变化数量
        Integer credits = Integer.valueOf(params.get("credits"));
        // credits must parse as an int: "100" is sent as integral=100, "007" as 7, while null or
        // "1.5" throws out of the request builder.
        result.add(new BasicNameValuePair("integral", credits.toString()));

        //类型
        result.add(new BasicNameValuePair("type", type.toString()));

        //积分变化类型
        result.add(new BasicNameValuePair("changeType", changeType.toString()));

        //备注
        result.add(new BasicNameValuePair("remark", "拆盲盒" + appId));

        // 订单号
        result.add(new BasicNameValuePair("integralFlow", params.get("orderNum")));

        return result;
    }

    @Override
    public String parseCreditsRsp(String rspContent, Boolean addCredits, Map<String, String> authParams) {
        // addCredits is unboxed here, so it must not be null; it only picks the log message.
        if (addCredits) {
            LOG.info("星河加积分，resp={}", rspContent);
        } else {
            LOG.info("星河减积分，resp={}", rspContent);
        }
        Map<String, String> map = Maps.newHashMap();
        // 判断是否有返回
        if (StringUtils.isBlank(rspContent)) {
            map.put("status", "fail");
            map.put("errorMessage", "星河新增/扣减积分接口返回为空");
            return JSON.toJSONString(map);
        }
        try {
            JSONObject json = JSONObject.parseObject(rspContent);
            String jsonStr = JSON.toJSONString(json);
            LOG.info("星河 解析加积分/扣积分结果，json={}", jsonStr);
            // If integralChange_response is missing, integralChange is null and the next line
            // throws; the outer catch turns that into a fail result.
            JSONObject integralChange = json.getJSONObject("integralChange_response");
            String result = integralChange.getString("result");

            // For {"integralChange_response":{"result":"1","balanceAmount":"120"}} with orderNum
            // A1 the map gets status ok, bizId A1, credits 120; any other result, such as "0",
            // gives fail.
            if (StringUtils.equals(result, "1")) {
                // 加积分/减积分成功
                map.put("status", "ok");
                map.put("bizId",  authParams.get("orderNum"));
                String credits = integralChange.getString("balanceAmount");
                // When the response carries no balanceAmount, the balance is queried separately, with
                // the appId the request left in authParams. If that query fails or returns null, the
                // change still counts and credits is stored as null.
                if(StringUtils.isBlank(credits)){
                    try {
                        credits = this.getIntegralBalance(authParams.get("uid"), Long.valueOf(authParams.get("appId")));
                    } catch (Exception e) {
                        LOG.warn("星河 查询会员积分余额失败，积分已变更，orderNum={}", authParams.get("orderNum"), e);
                    }
                }
                LOG.info("星河 用户最新积分 credits={}", credits);
                map.put("credits", credits);
            } else {
                //加积分/减积分失败
                map.put("status", "fail");
                // When the reply gives no cause, the error falls back to the insufficient-points
                // message.
                String errorMsg = integralChange.getString("cause");
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = "积分不足";
                }
                map.put("errorMessage", errorMsg);
                LOG.info("星河 新增/扣减积分失败，result={},errorMsg={}", result, errorMsg);
            }
        } catch (Exception e) {
            LOG.error("星河 新增/扣减积分接口解析错误:{}--是否新增:{}", rspContent, addCredits, e);
            map.put("status", "fail");
            map.put("errorMessage", "星河新增/扣减积分解析结果错误");
        }
        LOG.info("星河加减积分定制返回，map={}", JSON.toJSONString(map));
        // A JSON object string is returned on success, failure, empty input and parse errors
        // alike, never null.
        return JSONObject.toJSONString(map);
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        Map<String, String> authParams = message.getAuthParams();
        // The appId put into authParams lets parseCreditsRsp run the balance fallback for
        // additions too.
        Long appId = Long.valueOf(message.getAppId());
        authParams.put("appId", String.valueOf(appId));
        HttpPost httpPost = new HttpPost(disuConfig.getDomain().concat(disuConfig.getIntegralChangeUrl()));
        //加积分
        List<NameValuePair> params = this.buildCommonCreditsParams(authParams,
                disuConfig.getAddCreditsType(), disuConfig.getAddCreditsChangeType(), appId);
        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LOG.error("星河 加积分请求错误:" + e.getMessage(), e);
            return null;
        }
        formEntity.setContentType("application/x-www-form-urlencoded");
        httpPost.setEntity(formEntity);
        LOG.info("星河 加积分，req={}", JSON.toJSONString(params));
        return httpPost;
    }

    // 获取唯一用户，会员积分余额
    public String getIntegralBalance(String unionid, Long appId) {
        // The balance query is a three-field form: token, enterprise code and unionid.
        List<NameValuePair> params = new ArrayList<>();
        // 请求 token
        params.add(new BasicNameValuePair("token", this.getToken(appId)));
        // 企业微信号，抽到配置文件
        params.add(new BasicNameValuePair("entMicroSignal", disuConfig.getEntMicroSignal()));
        // 混合账户unionid
        params.add(new BasicNameValuePair("unionid", unionid));
        String url = disuConfig.getDomain().concat(disuConfig.getIntegralBalanceUrl());
        LOG.info("星河，查询会员积分余额,请求url={},参数params={}，appId={}", url, JSON.toJSONString(params), appId);
        String resp = this.doPost(url, params);
        // 解析返回结果
        LOG.info("星河，查询会员积分余额,返回结果：" + resp);

        // A null response from doPost makes repResponse null, and the next line throws; the caller
        // catches it.
        JSONObject repResponse = JSONObject.parseObject(resp);
        JSONObject integralBalanceResponse = repResponse.getJSONObject("integralBalance_response");
        String result = integralBalanceResponse.getString("result");
        // Only result "14008" is taken as a valid balance; any other code logs the cause and
        // returns null.
        if (!StringUtils.equals("14008", result)) {
            LOG.info("星河，查询会员积分余额错误，unionId={},result={},cause={}",
                    unionid, result, integralBalanceResponse.getString("cause"));
            return null;
        }
        // A reply that passes the check but lacks integralBalance throws on the next line.
        JSONObject integralBalance = integralBalanceResponse.getJSONObject("integralBalance");

        return integralBalance.getString("accumulatPoints");
    }

    /**
     * Creates a new client with no timeouts on each call and closes it after the call. Any failure,
     * including a network error, is logged and turned into null.
     */
    public static String doPost(String url, List<NameValuePair> params) {
        HttpPost httppost = new HttpPost(url);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
            formEntity.setContentType("application/x-www-form-urlencoded");
            httppost.setEntity(formEntity);
            HttpResponse response = httpClient.execute(httppost);
            // The body is returned whatever the status code, unlike doGet, which returns null on
            // anything but 200.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LOG.error("星河 请求失败:" + e.getMessage(), e);
        }
        return null;
    }

    public String getToken(Long appId) {

        // The token is cached per app, so appId 42 reads "disu_token_42".
        String token = advancedCacheClient.get(getTokenKey(appId));
        LOG.info("星河 从缓存中获取token={}", token);
        // A blank cached value is treated the same as a miss.
        if (StringUtils.isBlank(token)) {
            return refreshToken(appId);
        }
        return token;
    }

    private String refreshToken(Long appId) {
        String token = null;
        // When getLock yields null, try-with-resources skips closing it, so the null branch below
        // runs without error.
        try (final RedisLock tokenLock = redisAtomicClient.getLock(getTokenLock(appId), 5)) {
            // A caller that loses the lock sleeps 5 seconds and calls getToken again, giving the
            // holder time to cache a token; if the cache still misses, this repeats.
            if (tokenLock == null) {
                // 未获取到锁，则等待一会儿再获取
                LOG.info("星河 刷新token未获取到锁，等待一会儿再获取token");
                // 等待其他动作完成
                TimeUnit.SECONDS.sleep(5);
                // 重试获取
                return getToken(appId);
            }

            // 再次判断是否需要刷新
            token = advancedCacheClient.get(getTokenKey(appId));
            // Reading the cache again after taking the lock reuses a token cached by the previous
            // holder instead of fetching another.
            if (StringUtils.isNotBlank(token)) {
                return token;
            }

            //请求token
            JSONObject getTokenResponse = this.getGetTokenResponse();
            // If getToken_response is absent, getTokenResponse is null and this line throws; the
            // catch below logs it and null is returned.
            token = getTokenResponse.getString("token");
            // Only a non-blank token is cached, for 50 minutes; a blank one is returned without
            // caching.
            if (StringUtils.isNotBlank(token)) {
                // 这里写入缓存
                advancedCacheClient.set(getTokenKey(appId), token, 50, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            //忽略不刷新
            LOG.warn("星河 刷新缓存失败", e);
        }
        // Null after any failure, so buildCommonCreditsParams then sends a null token.
        return token;
    }

    private JSONObject getGetTokenResponse() throws Exception{
        String tokenUrl = disuConfig.getDomain().concat(disuConfig.getTokenUrl()).concat("?appKey=").concat(disuConfig.getAppKey()).concat("&appSecret=").concat(disuConfig.getAppSecret());
        // 日志中不输出appSecret
        LOG.info("星河 tokenUrl:{}", disuConfig.getDomain().concat(disuConfig.getTokenUrl()));
        // A non-200 reply gives doGet a null body, response is null, and the return line throws;
        // refreshToken catches it.
        JSONObject response = JSONObject.parseObject(this.doGet(tokenUrl));
        LOG.info("星河 tokenResponse:{}", JSON.toJSONString(response));
        return response.getJSONObject("getToken_response");
    }

    /**
     * Limits lease, connect and read to 2000 ms each; only doGet uses this shared config.
     */
    private static RequestConfig config = RequestConfig.custom().setConnectionRequestTimeout(2000).setConnectTimeout(2000).setSocketTimeout(2000).build();

    public static String doGet(String url) throws Exception{
        //使用配置创建client
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(config).build();
        //获取response
        CloseableHttpResponse response = null;
        try {
            //使用HttpGet获取
            HttpGet httpget = new HttpGet(url);
            response = httpclient.execute(httpget);
            // A non-200 status returns null without reading the body; the finally block still
            // closes the response and the client.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            LOG.error("星河 httpclient.doGet:{}" + e.getMessage(), url);
            // Rethrowing after the log lets refreshToken's catch handle the failure.
            throw e;
        } finally {
            // Errors while closing are ignored so they cannot replace the result or the exception.
            try {
                if (null != response) {
                    response.close();
                }
                httpclient.close();
            } catch (IOException e) {
            }
        }
    }

    private static String getTokenKey(Long appId) {
        return "disu_token_" + appId;
    }

    /**
     * The separate prefix keeps lock keys apart from token keys, e.g. "disu_token_lock_42" versus
     * "disu_token_42".
     */
    private static String getTokenLock(Long appId) {
        return "disu_token_lock_" + appId;
    }
}
