/*
 * Builds HTTP POST requests for a remote points and virtual-goods API and turns its JSON replies
 * into the small status JSON the caller expects. Add, subtract and recharge requests split the
 * query string off the message's URL into parameters, write the base URL and a JSON body back onto
 * the message, and return the POST. Points requests carry an access token in the query from
 * getAccessToken, which caches it in Redis under a per-day key and serialises refreshes through a
 * per-day Redis lock. A failed points reply that says the token is invalid deletes that cache, so
 * the next call fetches a new token. Recharges are signed instead with an uppercase MD5 of a
 * secret plus the timestamp.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.InoherbConstant;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.redis.RedisKeyEnum;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpUtils;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * @Description 相宜本草积分
 **/
@Service
public class InoherbApi {
    private static final Logger log = LoggerFactory.getLogger(InoherbApi.class);

    @Resource
    private InoherbConstant inoherbConstant;
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;
    @Resource(name = "stringRedisTemplate")
    private StringRedisTemplate redisTemplate;

    /**
     * 是否相宜本草
     */
    public boolean isInoherb(Long appId) {
        // True only when the configured list holds this app id.
        return inoherbConstant.getAppId().contains(appId);
    }

    public HttpRequestBase getAddCreditsHttpRequest(CreditsMessageDto message) {
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        Map<String, String> body = getCreditsHttpBody(authParams, true);
        newUrl = UriComponentsBuilder
                .fromHttpUrl(newUrl)
                .queryParam("token", getAccessToken())
                .build()
                .toUri()
                .toString();
        // http请求配置信息
        message.setHttpType("post");
        // The POST is built from the message's URL, so the URL must be set on the message before
        // the request is created; the message then holds the exact URL and body sent.
        message.setHttpUrl(newUrl);
        message.setAuthParams(body);
        return getHttpPost(message.getHttpUrl(), JSON.toJSONString(body));
    }

    /**
     * Same flow as the add request except that changePoint is negated and the HTTP type is
     * recorded as the code 2 on the inner message.
     */
    public HttpRequestBase getSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        Map<String, String> body = getCreditsHttpBody(authParams, false);
        newUrl = UriComponentsBuilder
                .fromHttpUrl(newUrl)
                .queryParam("token", getAccessToken())
                .build()
                .toUri()
                .toString();
        // http请求配置信息
        message.getSubCreditsMsg().setHttpType(2);
        message.setHttpUrl(newUrl);
        message.getSubCreditsMsg().setAuthParams(body);
        return getHttpPost(message.getHttpUrl(), JSON.toJSONString(body));
    }


    /**
     * 加减积分响应处理
     *
     * @param body       响应body
     * @param addCredits 是否加积分
     * @return 响应结果
     */
    public String parseCreditsResponse(String body, Boolean addCredits, Map<String, String> authParams) {
        log.info("相宜本草加减积分response, add={}, body={}", addCredits, body);
        JSONObject jsonBody = JSON.parseObject(body);
        JSONObject result = new JSONObject();
        // A missing errcode is null, which never equals 0, so it counts as a failure. On success
        // the bizId is the millisecond clock as a long joined to six random digits; the string
        // operand makes this text concatenation, not addition. getLongValue yields 0 when
        // totalPoint is absent.
        if (Objects.equals(0, jsonBody.getInteger("errcode"))) {
            result.put("status", "ok");
            result.put("bizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
            result.put("credits", jsonBody.getJSONObject("result").getLongValue("totalPoint"));
        } else {
            // Any failure reply first checks for an expired token; that check swallows its own
            // errors, so the fail result is still returned.
            dealTokenExpire(jsonBody);
            result.put("status", "fail");
            result.put("errorMessage", jsonBody.getString("errmsg"));
        }
        return result.toString();
    }

    private void dealTokenExpire(JSONObject jsonBody) {
        try {
            // The errorMessage field wins when present; errmsg is only the fallback.
            String errmsg = Optional.ofNullable(jsonBody.getString("errorMessage"))
                    .orElse(jsonBody.getString("errmsg"));
            if (StringUtils.isNotBlank(errmsg) && errmsg.contains("access_token无效")) {
                // Deleting today's cached token makes the next getAccessToken call fetch a fresh
                // one.
                redisTemplate.delete(getTokenKey());
                log.info("相宜本草获取token,删除过期token成功");
            }
        } catch (Exception e) {
            log.warn("相宜本草获取token,删除过期token失败", e);
        }
    }

    /**
     * 虚拟商品充值
     *
     * @param request 充值请求参数
     * @return http
     */
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        // Recharge request: the "params" value must split on '|' into at least two parts, cardId
        // then money, or the array index throws. Example: params "C1|50" gives cardId C1 and money
        // 50. The URL gets no token query parameter; the body carries the MD5 signature instead.
        String url = request.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String[] params = StringUtils.split(authParams.get("params"), "|");
        // 组装数据
        Map<String, String> body = Maps.newHashMap();
        body.put("code", "sendCouponsInfo");
        body.put("unionId", authParams.get("uid"));
        body.put("cardId", params[0]);
        body.put("money", params[1]);
        // Seconds since the epoch, so two recharges in the same second share this value.
        body.put("activityId", String.valueOf(System.currentTimeMillis() / 1000));
        body.put("timestamp", timestamp);
        // The same timestamp string is sent and signed, so the receiver can recompute the
        // signature from the body.
        body.put("token", getToken(timestamp));

        request.setHttpUrl(newUrl);
        request.setAuthParams(body);

        log.info("相宜本草 虚拟商品发货 url = {}, 数据 = {}", newUrl, JSON.toJSONString(body));
        return getHttpPost(newUrl, JSON.toJSONString(body));
    }

    /**
     * 虚拟商品充值响应
     */
    public String getVirtualResponse(SupplierRequest message, String body) {
        log.info("相宜本草虚拟商品充值响应结果response, body={}", body);
        JSONObject jsonBody = JSON.parseObject(body);
        JSONObject result = new JSONObject();
        // Only a status of exactly 1 succeeds; absent or any other value fails. The error text
        // prefers refusereason and falls back to msg. Success is reported as "success" here but as
        // "ok" for points replies.
        if (!Objects.equals(1, jsonBody.getInteger("status"))) {
            result.put("status", "fail");
            result.put("errorMessage", ObjectUtils
                    .firstNonNull(jsonBody.getString("refusereason"), jsonBody.getString("msg")));
            return result.toString();
        }
        result.put("status", "success");
        return result.toString();
    }

    private HttpRequestBase getHttpPost(String httpUrl, String jsonBody) {
        HttpPost request = new HttpPost(httpUrl);
        // Sends the body as a JSON entity with the application/json content type.
        request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * Missing uid, credits, description or orderNum parameters become null values in the body.
     */
    private Map<String, String> getCreditsHttpBody(Map<String, String> authParams, boolean isAdd) {
        Map<String, String> map = Maps.newHashMap();
        map.put("unionid", authParams.get("uid"));
        //扣减操作, 直接在changePoint里加 - 符号
        if (isAdd) {
            map.put("changePoint", authParams.get("credits"));
        } else {
            // Subtraction is sent as a negative change: credits "10" becomes "-10".
            map.put("changePoint", "-" + authParams.get("credits"));
        }
        map.put("changeRemark", authParams.get("description"));
        map.put("changeId", authParams.get("orderNum"));
        return map;
    }

    public String getAccessToken() {
        //删除旧key
        String redisKey = getTokenKey();
        // With the old-token flag on, the cache is cleared and each call fetches a token directly,
        // with no caching and no lock.
        if (inoherbConstant.getOldToken()) {
            redisTemplate.delete(redisKey);
            return getOldAccessToken();
        }
        //从redis获取token
        String token = redisTemplate.opsForValue().get(redisKey);
        if (StringUtils.isNotBlank(token)) {
            return token;
        }
        // Only one caller at a time refreshes the token. Losers sleep one second per loop and poll
        // the cache, returning as soon as a token appears. An interrupt restores the thread's
        // interrupt flag and aborts with an exception.
        String redisLockKey = RedisKeyEnum.K003.toString() + DateUtil.today();
        //加锁
        while (!redisTemplate.opsForValue().setIfAbsent(redisLockKey, "")) {
            try {
                Thread.sleep(1000);
                //再次获取token
                token = redisTemplate.opsForValue().get(redisKey);
                if (!StringUtils.isNotBlank(token)) {
                    continue;
                }
                return token;
            } catch (InterruptedException e) {
                log.error("相宜本草加锁失败", e);
                Thread.currentThread().interrupt();
                throw new ThirdpatyException("相宜本草获取token被中断");
            }
        }
        // Checked again after winning the lock, because the previous holder may have stored a
        // token just before releasing it; the lock is then released here.
        token = redisTemplate.opsForValue().get(redisKey);
        if (StringUtils.isNotBlank(token)) {
            redisTemplate.delete(redisLockKey);
            return token;
        }
        // The lock expires after ten seconds, so a holder that dies mid-fetch cannot block the
        // others indefinitely.
        redisTemplate.expire(redisLockKey, 10, TimeUnit.SECONDS);
        //请求token并保存到redis
        return HttpGetToken(redisKey, redisLockKey);
    }

    @NotNull
    private String getTokenKey() {
        // DateUtil.today() makes the key change each day, so cached tokens do not carry over to
        // the next day; the one-day TTL set on write also bounds them.
        return RedisKeyEnum.K002.toString() + DateUtil.today();
    }

    private String HttpGetToken(String redisKey, String redisLockKey) {
        // Requests a token by GET with the app id and secret as query parameters. On errcode 0 it
        // stores result.token in the cache for one day and returns it.
        URI uri = UriComponentsBuilder.fromHttpUrl(inoherbConstant.getDeveloperApiDomain() + "/api/token")
                .queryParam("appid", inoherbConstant.getDeveloperAppId())
                .queryParam("secret", inoherbConstant.getDeveloperAppSecret())
                .build().toUri();
        HttpGet request = new HttpGet(uri);
        String response = null;
        log.info("相宜本草获取token,开始");
        HttpUtils.resetTimeOut(request);
        try {
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                response = EntityUtils.toString(resp.getEntity());
                JSONObject jsonResult = JSON.parseObject(response);
                if (Objects.equals(0, jsonResult.getInteger("errcode"))) {
                    String token = jsonResult.getJSONObject("result").getString("token");
                    redisTemplate.opsForValue().set(redisKey, token, 1, TimeUnit.DAYS);
                    log.info("相宜本草获取token,成功");
                    return token;
                } else {
                    log.error("相宜本草获取token失败, response={}, request={}", response, uri.getPath());
                    throw new ThirdpatyException("相宜本草获取token失败");
                }
            }
        } catch (ThirdpatyException e) {
            throw e;
        } catch (Exception e) {
            log.error("相宜本草获取token失败, response={}, request={}", response, uri.getPath(), e);
            throw new ThirdpatyException("相宜本草获取token失败");
        } finally {
            // The lock is always released, even on failure, so a waiting caller can then win it
            // and try the fetch itself.
            redisTemplate.delete(redisLockKey);
        }
    }

    /**
     * 获取老版本AccessToken
     */
    public String getOldAccessToken() {
        // Same token request as the cached path, but the result is neither stored nor guarded by
        // the lock.
        URI uri = UriComponentsBuilder.fromHttpUrl(inoherbConstant.getDeveloperApiDomain() + "/api/token")
                .queryParam("appid", inoherbConstant.getDeveloperAppId())
                .queryParam("secret", inoherbConstant.getDeveloperAppSecret())
                .build().toUri();
        HttpGet request = new HttpGet(uri);
        String response = null;
        log.info("相宜本草获取token,开始");
        HttpUtils.resetTimeOut(request);
        try {
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                response = EntityUtils.toString(resp.getEntity());
                JSONObject jsonResult = JSON.parseObject(response);
                if (Objects.equals(0, jsonResult.getInteger("errcode"))) {
                    String token = jsonResult.getJSONObject("result").getString("token");
                    log.info("相宜本草获取token,成功");
                    return token;
                } else {
                    log.error("相宜本草获取token失败, response={}, request={}", response, uri.getPath());
                    throw new ThirdpatyException("相宜本草获取token失败");
                }
            }
        } catch (ThirdpatyException e) {
            throw e;
        } catch (Exception e) {
            log.error("相宜本草获取token失败, response={}, request={}", response, uri.getPath(), e);
            throw new ThirdpatyException("相宜本草获取token失败");
        }
    }

    /**
     * 虚拟商品充值签名token
     *
     * @param timestamp 当前毫秒时间戳
     */
    public String getToken(String timestamp) {
        //token = MD5(private_key+timestamp) (md5之后全部的字符需要转大写)
        return DigestUtils.md5Hex(inoherbConstant.getDeveloperThirdPartySecret() + timestamp).toUpperCase();
    }
}
