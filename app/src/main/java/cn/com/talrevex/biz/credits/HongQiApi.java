/*
 * Builds signed JSON POST requests for a partner's credit, virtual top-up and result-notification
 * endpoints, and obtains the bearer token those endpoints need. The sub-credit, add-credit and
 * virtual builders split a stored URL at '?' into host and query. They pass both to
 * buildHttpRequest, which turns the query into a JSON body, adds the configured client and tactics
 * codes and signs it with the app secret. getRequestNotify builds its body from notify parameters
 * but signs it the same way. Every builder ends in setHttpHeader, which takes an access token
 * cached in Redis or fetches and caches a new one; requests are returned unsent.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.HongQiConfig;
import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.redis.RedisKeyEnum;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 积分及通知请求构建api
 */
@Service
public class HongQiApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(HongQiApi.class);
    private static final String CHARACTER_ENCODE = "UTF-8";

    @Autowired
    private HongQiConfig hongQiConfig;
    @Autowired
    private AppDAO appDAO;
    /**
     * Shared pooled client, used here only for the token fetch; the built requests are executed by
     * callers.
     */
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;
    /**
     * Holds the cached access token shared by every request built here.
     */
    @Resource(name = "stringRedisTemplate")
    private StringRedisTemplate redisTemplate;

    /**
     * Delegates to HongQiConfig, so callers can decide whether to route an app through these
     * builders.
     */
    public Boolean isHongQiAppid(Long appId) {
        return hongQiConfig.isHongQiAppId(appId);
    }

    /**
     * 构建扣积分消息的HttpRequestBase
     */
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        /**
         * 原始的url
         */
        final String url = message.getHttpUrl();
        // If the URL has no '?', indexOf returns -1 and substring throws, so the stored URL must
        // carry a query string.
        final String host = url.substring(0, url.indexOf('?'));
        final String params = url.substring(url.indexOf('?') + 1);
        //强制设置成post请求
        message.getSubCreditsMsg().setHttpType(2);
        // Mutates the caller's wrapper: its URL loses the query and its type is set to 2, so later
        // readers see the host-only POST form.
        message.setHttpUrl(host);
        AppDO appByCache = appDAO.getAppByCache(message.getSubCreditsMsg().getAppId());
        return buildHttpRequest(host,params,appByCache);
    }



    /**
     * 构建消息类型的HttpRequestBase
     */
    public HttpRequestBase getAddCreditsMessage(CreditsMessageDto request) {
        // Mutates the DTO so it reports a POST, matching the HttpPost built below.
        request.setHttpType("post");
        /**
         * 原始的url
         */
        final String url = request.getHttpUrl();
        final String host = url.substring(0, url.indexOf('?'));
        final String params = url.substring(url.indexOf('?') + 1);
        // The string app id must parse as a long, otherwise NumberFormatException propagates to
        // the caller.
        AppDO appByCache = appDAO.getAppByCache(Long.parseLong(request.getAppId()));
        return buildHttpRequest(host,params,appByCache);
    }

    /**
     * 构建虚拟商品结果通知请求
     */
    public HttpRequestBase getRequestNotify(String notifyUrl,NotifyQueueDO record, CreditNotifyParams param) {
        HttpPost request = new HttpPost(notifyUrl);
        AppDO appByCache = appDAO.getAppByCache(record.getAppId());

        Map<String, String> map = new HashMap<>();
        //添加参数
        map.put("clientId", hongQiConfig.getClientId());
        map.put("tacticsCode", hongQiConfig.getTacticsCode());
        map.put("success", Boolean.toString(param.isSuccess()));
        map.put("errorMessage", param.getErrorMessage());
        map.put("bizId", param.getBizId());
        map.put("appKey", param.getAppKey());
        map.put("appSecret", appDAO.getAppSecret(appByCache));
        // Sent as epoch milliseconds from getTime(), not seconds.
        map.put("timestamp", String.valueOf(param.getTimestamp().getTime()));
        map.put("uid", record.getPartnerUserId());
        map.put("orderNum", param.getOrderNum());
        map.put("transfer", param.getTransfer());
        // appSecret is in the map only while signing, so the signature covers it; it is removed
        // next so the secret never appears in the body or log.
        String sign = SignTool.sign(map);
        map.remove("appSecret");
        map.put("sign", sign);
        LOGGER.info("hongqi body:{}", JSON.toJSONString(map));
        request.setEntity(new StringEntity(JSON.toJSONString(map),"utf-8"));
        setHttpHeader(request);
        return request;
    }


    /**
     * 构建httpRequest
     */
    private HttpPost buildHttpRequest(String host,String params,AppDO appByCache) {
        // Every query parameter becomes a JSON body field, so the partner receives the original
        // query values plus the fields added below.
        Map<String, String> paramMap = AssembleTool.getUrlParams(params);
        String goodsNum = paramMap.get("params");
        // A "params" value starting with the virtual-goods prefix carries the credit amount after
        // it; with prefix P, "P100" yields credits "100". replace removes every occurrence of the
        // prefix, not only the leading one.
        if (StringUtils.isNotBlank(goodsNum) && goodsNum.startsWith(hongQiConfig.getVirtualCreditsGoods())) {
            paramMap.put("credits",goodsNum.replace(hongQiConfig.getVirtualCreditsGoods(), ""));
        }
        paramMap.put("clientId", hongQiConfig.getClientId());
        paramMap.put("tacticsCode", hongQiConfig.getTacticsCode());
        // Any sign already in the query is dropped before signing, so the new signature is not
        // computed over a stale one.
        paramMap.remove("sign");
        // Same add-sign-remove order as in getRequestNotify: the secret takes part in the
        // signature but is removed before the body is serialised.
        paramMap.put("appSecret", appDAO.getAppSecret(appByCache));
        paramMap.put("sign", SignTool.sign(paramMap));
        paramMap.remove("appSecret");
        HttpPost request = new HttpPost(host);
        LOGGER.info("hongqi body:{}", JSON.toJSONString(paramMap));
        request.setEntity(new StringEntity(JSON.toJSONString(paramMap),"utf-8"));
        setHttpHeader(request);
        return request;
    }

    public void setHttpHeader(HttpRequestBase http) {
        // All requests share one token under this Redis key.
        String redisKey = RedisKeyEnum.K004.toString();
        String token = redisTemplate.opsForValue().get(redisKey);
        // On a cache miss a new token is fetched; if that fetch returns null nothing is cached and
        // the header gets the blank value that was read.
        if(StringUtils.isBlank(token)) {
            TokenResponData tokenData = getToken();
            if (null != tokenData) {
                token = tokenData.getAccessToken();
                // The TTL is 100 seconds shorter than the token lifetime, so the cache expires
                // before the token does; expires_in 300 gives a 200-second TTL.
                redisTemplate.opsForValue().set(redisKey, tokenData.getAccessToken(), tokenData.getExpiresIn() - 100, TimeUnit.SECONDS);
            }
        }
        http.setHeader(HTTP.CONTENT_TYPE,ContentType.APPLICATION_JSON.getMimeType());
        http.setHeader("charset",CHARACTER_ENCODE);
        http.setHeader("Authorization", token);
    }

    public TokenResponData getToken() {
        String res = null;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("grant_type", "client_credentials");
            map.put("client_id", hongQiConfig.getAuthClientId());
            map.put("client_secret", hongQiConfig.getAuthSecret());
            // The token URL is the auth server URL, then the realms value, then the OpenID Connect
            // token path, joined with no separator added.
            String url = hongQiConfig.getAuthServerUrl() + hongQiConfig.getRealms() + "/protocol/openid-connect/token";
            return sendPost(httpClient, url, map);
        } catch (Exception e) {
            // Any failure is logged and turned into null, so setHttpHeader continues without a
            // token.
            LOGGER.warn("红旗token值异常, result={}", res,e);
            return null;
        }
    }

    /**
     * Posts the map as a UTF-8 form and returns the parsed token, or null on a non-200 status, an
     * error field in the body, or any exception.
     */
    private static TokenResponData sendPost(HttpClient httpClient, String url, Map<String, String> authParams) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList(authParams.size());
        for (Map.Entry<String, String> entry : authParams.entrySet()) {
            String value = entry.getValue();
            // Null values are skipped, so an unset config value drops its form field instead of
            // sending an empty one.
            if (value != null) {
                pairs.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, Charset.forName(CHARACTER_ENCODE)));
        CloseableHttpResponse response = null;
        try {
            HttpUtils.resetTimeOut(httpPost);
            response = (CloseableHttpResponse) httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOGGER.warn("一汽红旗获取token发送请求失败，url={}", url);
                return null;
            }
            String resp = EntityUtils.toString(response.getEntity(), CHARACTER_ENCODE);
            LOGGER.info("一汽红旗获取token请求返回结果，url={}", url);
            TokenResponData tokenResponData = JSON.parseObject(resp, TokenResponData.class);
            // The server can report failure in the body; a non-blank error field is treated like a
            // failed request.
            if(StringUtils.isNotBlank(tokenResponData.getError())){
                LOGGER.warn("一汽红旗获取token发送请求失败，url={},res:{}", url, resp);
                return null;
            }
            return tokenResponData;
        } catch (Exception e) {
            LOGGER.warn("一汽红旗获取token发送请求失败，url={}", url,e);
            return null;
        } finally {
            // Closes the response on every path, including the early returns, so the pooled
            // connection is released.
            if (response != null){
                try {
                    response.close();
                } catch (IOException e) {
                    LOGGER.warn("一汽红旗获取token关闭response失败", e);
                }
            }
        }
    }


    /**
     * Token endpoint response; access_token, expires_in and error_description map by JSONField,
     * while type and error map by field name.
     */
    public static class TokenResponData {

        @JSONField(name = "access_token")
        private String accessToken;
        private String type;//token类型
        @JSONField(name = "expires_in")
        private Integer expiresIn;//过期的秒数
        private String error;
        @JSONField(name = "error_description")
        private String errorDescription;

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Integer getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(Integer expiresIn) {
            this.expiresIn = expiresIn;
        }
    }

    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        LOGGER.info("红旗虚拟充值SupplierRequest:{}",JSON.toJSONString(request));
        final String url = request.getHttpUrl();
        final String host = url.substring(0, url.indexOf('?'));
        final String params = url.substring(url.indexOf('?') + 1);
        // Like getAddCreditsMessage, needs a '?' in the URL and a numeric app id string.
        AppDO appByCache = appDAO.getAppByCache(Long.parseLong(request.getAppId()));
        return buildHttpRequest(host,params,appByCache);
    }
}
