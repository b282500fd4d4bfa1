/*
 * Prepares virtual-goods requests for one supplier and reads its replies. The uid and orderNum
 * values from the request URL's query go into the auth params, and a bearer token goes on the
 * outgoing HTTP request. The supplier's JSON reply becomes a status document. The token comes from
 * a GET to the configured token URL carrying the app key and secret. It is kept in an in-process
 * cache under the single TOKEN key, and every fetch uses one static pooled client.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.BeingmateConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BeingmateApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(BeingmateApi.class);

    @Autowired
    private BeingmateConfig beingmateConfig;

    /**
     * Expiry counts from the write, so a token is fetched again 50 minutes after it was stored
     * however often it is read. Only the TOKEN key is used, so the size limit is never reached.
     */
    private Cache<String, String> tokenCache = Caffeine.newBuilder().expireAfterWrite(50, TimeUnit.MINUTES)
        .initialCapacity(5).maximumSize(100).build();

    private static final String TOKEN = "token";

    /**
     * One client for every token fetch, so no connection pool is left behind by a fetch.
     */
    private static final HttpClient HTTP_CLIENT = createHttpClient();

    /**
     * 虚拟商品请求参数处理：从url参数中取uid和订单号放入授权参数
     */
    public SupplierRequest getVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        // When the URL has no '?', indexOf gives -1 and the substring starts at 0, so the whole
        // URL is parsed as the query.
        String params = url.substring(url.indexOf('?') + 1);
        Map<String, String> paramMap = AssembleTool.getUrlParams(params);
        Map<String, String> authParams = request.getAuthParams();
        // The map from getAuthParams is changed in place and set back, so the caller's request
        // object is both changed and returned.
        authParams.put("Openid", paramMap.get("uid"));
        authParams.put("SerialNumber", paramMap.get("orderNum"));
        authParams.put("postType", "raw");
        authParams.put("unicodeType", "UTF-8");
        request.setAuthParams(authParams);
        return request;
    }

    /**
     * 设置请求头，token从缓存获取
     */
    public void setHttpHeader(HttpRequestBase http) {
        // The loader runs only when no token is cached. A blank or failed fetch returns null,
        // which Caffeine does not store, so the next call tries the fetch again.
        String token = tokenCache.get(TOKEN, key -> {
            String tokenTemp = getToken();

            if (StringUtils.isBlank(tokenTemp)) {
                return null;
            }

            return tokenTemp;
        });

        http.setHeader("Content-Type", "application/json");
        http.setHeader("charset", "UTF-8");
        http.setHeader("Authorization", "Bearer " + token);
    }

    /**
     * 解析虚拟商品开发者接口传过来的result
     */
    public String getVirtualResponse(SupplierRequest message, String body) {
        Map<String, String> talrevexDoc = new HashMap<>();
        try {
            JSONObject resultJson = JSONObject.parseObject(body);
            if (null == resultJson) {
                throw new BizException("开发者接口响应内容异常");
            }
            // Success needs status equal to the string "200" and success true. A missing success
            // field fails unboxing, which lands in the catch below like any other error.
            Boolean success = resultJson.getBoolean("success");
            String status = resultJson.getString("status");
            if (!Objects.equals("200", status) || !success) {
                throw new BizException(resultJson.getString("msg"));
            }
            talrevexDoc.put("status", "success");
            talrevexDoc.put("data", body);
        } catch (Exception e) {
            // Every error, including the BizException carrying the reply's msg, becomes a document
            // with status fail and errorMessage set to the exception message, so callers get JSON
            // rather than an exception.
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("errorMessage", e.getMessage());
            LOGGER.info("[BeingmateApi-getVirtualResponse] Params:[message={},body={}], Msg:贝因美-虚拟商品接口响应解析异常",
                JSONObject.toJSONString(message), body, e);
        }
        return JsonTool.objectToJson(talrevexDoc);
    }

    private String getToken() {
        String result = null;

        try {
            Map<String, String> paramMap = Maps.newHashMap();
            paramMap.put("appid", beingmateConfig.getAppKey());
            paramMap.put("secret", beingmateConfig.getAppSecret());

            String url = AssembleTool.assembleUrl(beingmateConfig.getJwttokenUrl(), paramMap);
            result = sendGet(HTTP_CLIENT, url, Charset.forName("utf-8"));
            JSONObject resultJson = JSONObject.parseObject(result);
            // A token is returned only for success true and status equal to the string "200", read
            // from the JSON text in the response field. Anything else, including a parse error, is
            // logged and gives null.
            if ((Boolean)resultJson.get("success") && Objects.equals("200", resultJson.get("status"))) {
                JSONObject response = JSONObject.parseObject(resultJson.getString("response"));
                return response.getString("token");
            }
        } catch (Exception e) {
            LOGGER.warn("贝因美获取token值异常, result={}", result, e);
        }

        LOGGER.warn("贝因美获取token结果为={}", result);
        return null;
    }

    /**
     * Connect and socket reads time out after 5 seconds, and waiting for a pooled connection is
     * capped at 3 seconds.
     */
    private static HttpClient createHttpClient() {
        // 设置参数
        RequestConfig defaultRequestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000)
            .setConnectionRequestTimeout(3000).build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(200);// 整个连接池最大连接数
        cm.setDefaultMaxPerRoute(20);// 每路由最大连接数，默认值是2

        return HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(defaultRequestConfig).build();
    }

    private static String sendGet(HttpClient httpClient, String url, Charset encoding) {
        HttpGet httpget = new HttpGet(url);

        String resp = "";
        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse)httpClient.execute(httpget);
            resp = EntityUtils.toString(response.getEntity(), encoding);

        } catch (IOException e) {
            // Only the part before '?' is logged, which keeps the appid and secret query values
            // out of the log. On this path the method returns an empty string.
            LOGGER.warn("贝因美获取token发送get请求失败，url={}", StringUtils.substringBefore(url, "?"), e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    LOGGER.warn("贝因美获取token关闭response失败", e);
                }
            }
        }

        return resp;
    }
}
