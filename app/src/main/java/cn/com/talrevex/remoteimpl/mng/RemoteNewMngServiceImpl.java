/*
 * Obtains an access token for an external supplier API and caches it in Redis, signing each token
 * request with the configured app key and secret. The public getAccessToken serves the cached
 * token when present. When only the longer-lived refresh entry remains, it hands off to
 * refreshAccessToken, and otherwise it requests a new token. Both paths end in the private
 * getAccessToken, which posts a signed JSON body and, on success, rewrites both cache keys.
 * Refreshes go through a Redis lock so that while one caller contacts the refresh URL, others get
 * back the previous token. Errors are logged and turn into null or the old token instead of
 * propagating.
 */
package cn.com.talrevex.remoteimpl.mng;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.mng.NewMngConfig;
import cn.com.talrevex.thirdparty.api.mng.RemoteNewMngService;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.redis.RedisLock;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteNewMngServiceImpl implements RemoteNewMngService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteNewMngServiceImpl.class);

    /**
     * Holds the bare access token for 90 minutes. That is shorter than the 2-hour refresh entry,
     * which leaves a 30-minute window in which a refresh suffices instead of a full request.
     */
    private static final String NEW_MNG_ACCESS_TOKEN_GET = "NEW_MNG_ACCESS_TOKEN_GET";

    /**
     * Holds a JSON object with accessToken and refreshToken fields, which refreshAccessToken
     * parses back.
     */
    private static final String NEW_MNG_ACCESS_TOKEN_REFRESH = "NEW_MNG_ACCESS_TOKEN_REFRESH";

    /**
     * Lock key that keeps concurrent callers from each calling the refresh URL.
     */
    private static final String NEW_MNG_ACCESS_TOKEN_REFRESHING = "NEW_MNG_ACCESS_TOKEN_REFRESHING";

    @CanAccessInsideNetwork
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    @CanAccessInsideNetwork
    @Resource(name = "stringRedisTemplate")
    private StringRedisTemplate redisTemplate;

    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    @Autowired
    private NewMngConfig newMngConfig;

    @Override
    public String getAccessToken() {
        // 正在刷新token时，会返回原token
        if (redisTemplate.hasKey(NEW_MNG_ACCESS_TOKEN_GET)) {
            // 直接获取token
            return redisTemplate.opsForValue().get(NEW_MNG_ACCESS_TOKEN_GET);
        } else if (redisTemplate.hasKey(NEW_MNG_ACCESS_TOKEN_REFRESH)) {
            // 刷新token
            return refreshAccessToken();
        } else {
            // 首次获取token
            return getAccessToken(Maps.newHashMap(), newMngConfig.getGetAccessTokenUrl());
        }
    }

    /**
     * 获取新供应商ACCESS访问秘钥
     */
    private String getAccessToken(Map<String, Object> params, String url) {
        // 请求信息
        HttpPost post = new HttpPost(url);

        // The same timestamp is both signed and sent in the body, so the receiver can rebuild the
        // sign string from what it receives.
        long curTimestamp = System.currentTimeMillis();
        // sign加密（大写 MD5(appKey:appSecret:timestamp)）
        String sourceValue = newMngConfig.getAppKey() + ":" + newMngConfig.getAppSecret() + ":" + curTimestamp;
        String sign = DigestUtil.md5Hex(sourceValue).toUpperCase();
        // When called from refreshAccessToken, params already holds refreshToken, so these three
        // entries are added beside it and refresh requests carry the same signature fields.
        params.put("appKey", newMngConfig.getAppKey());
        params.put("sign", sign);
        params.put("timestamp", curTimestamp);

        // 获取accessToken
        post.setEntity(new StringEntity(JSON.toJSONString(params), "UTF-8"));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // 解析结果
            String responseStr = EntityUtils.toString(response.getEntity());
            LOGGER.info("新供应商获取/刷新accessToken响应");
            JSONObject resp = JSON.parseObject(responseStr);
            Boolean success = resp.getBoolean("success");

            // This and the blank-token check throw inside the try, so the catch below turns them
            // into a null result.
            if (!success) {
                throw new BizException("新供应商响应异常");
            }

            JSONObject result = resp.getJSONObject("result");
            String accessToken = result.getString("access_token");
            String refreshToken = result.getString("refresh_token");

            if (StringUtils.isBlank(accessToken) || StringUtils.isBlank(refreshToken)) {
                throw new BizException("新供应商响应token为空");
            }

            // These keys must match the ones refreshAccessToken reads from the cached JSON.
            Map<String,String> tokenCache = Maps.newHashMap();
            tokenCache.put("accessToken", accessToken);
            tokenCache.put("refreshToken", refreshToken);

            // 更新缓存
            // 用于token请求，缓存90分钟
            redisTemplate.opsForValue().set(NEW_MNG_ACCESS_TOKEN_GET, accessToken, 90, TimeUnit.MINUTES);
            // 用于refreshToken
            redisTemplate.opsForValue().set(NEW_MNG_ACCESS_TOKEN_REFRESH, JSON.toJSONString(tokenCache), 2, TimeUnit.HOURS);

            return accessToken;
        } catch (Exception e) {
            // The url shows whether the failure came from the get or the refresh endpoint.
            LOGGER.warn("新供应商获取/刷新accessToken异常，url：{}", url, e);
            return null;
        }
    }

    /**
     * 刷新新供应商ACCESS访问秘钥
     */
    @Override
    public String refreshAccessToken() {
        // 直接获取token
        if (redisTemplate.hasKey(NEW_MNG_ACCESS_TOKEN_GET)) {
            // This check is repeated because refreshAccessToken is also public, and another caller
            // may have stored a fresh token since the cache was last read.
            return redisTemplate.opsForValue().get(NEW_MNG_ACCESS_TOKEN_GET);
        }

        // 获取refreshToken
        String tokenCache = redisTemplate.opsForValue().get(NEW_MNG_ACCESS_TOKEN_REFRESH);
        JSONObject jsonObject = JSON.parseObject(tokenCache);
        if (jsonObject == null) {
            // The refresh pair is gone as well (expired or never cached), so a full token request is made.
            return getAccessToken(Maps.newHashMap(), newMngConfig.getGetAccessTokenUrl());
        }
        String accessToken = jsonObject.getString("accessToken");
        String refreshToken = jsonObject.getString("refreshToken");

        // The try-with-resources closes the lock when the block returns or throws, so the next
        // refresh is not blocked by this one.
        try (RedisLock redisLock = redisAtomicClient.getLock(NEW_MNG_ACCESS_TOKEN_REFRESHING, 5)) {
            if (redisLock == null) {
                // 若正在刷新token，则返回oldToken
                LOGGER.info("新供应商刷新accessToken中，返回老token");
                // Callers racing a refresh get the cached pair's access token, not a fresh one.
                return accessToken;
            }
            // 刷新
            Map<String, Object> params = Maps.newHashMap();
            params.put("refreshToken", refreshToken);
            // On success both cache keys are rewritten, restarting the 90-minute and 2-hour
            // lifetimes; a failed refresh gives null, and the old access token comes back.
            return StringUtils.defaultIfBlank(getAccessToken(params, newMngConfig.getRefreshAccessTokenUrl()), accessToken);
        } catch (Exception e) {
            // 刷新失败返回old accessToken
            LOGGER.warn("新供应商刷新accessToken异常", e);
            return accessToken;
        }
    }
}
