/*
 * Sends HTTP requests to WeChat payment endpoints and returns the response body as a UTF-8 string,
 * logging request and response through HttpRequestLog. GET and plain POST share the injected
 * wxPayHttpClient. A POST with useKey instead builds a one-off client whose SSL context carries a
 * client certificate, and closes it after the call. Failures during the HTTP exchange are logged
 * and rethrown as BizException.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.service.WxPayService;
import cn.com.talrevex.tool.HttpRequestLog;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 提交微信平台HTTP请求
 */
@Service
public class WxPayServiceApacheHttpImpl implements WxPayService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WxPayServiceApacheHttpImpl.class);
    private static final String CHARSET = "utf-8";

    @Resource(name = "wxPayHttpClient")
    private CloseableHttpClient httpClient;

    @Override
    public String post(String url, String requestStr, boolean useKey, String apiCert, String mchId)
            throws BizException {
        // 1.判断参数
        if (StringUtils.isBlank(url) || StringUtils.isBlank(requestStr)) {
            throw new BizException("缺少url或者POST参数");
        }
        if (useKey) {
            if (StringUtils.isBlank(apiCert) || StringUtils.isBlank(mchId)) {
                throw new BizException("缺少证书或者商户id");
            }
        }

        HttpRequestLog.logUrl("[action wechat] [tag request] [url=" + url + "] [requestStr=" + requestStr + "]");
        String result;

        if (useKey) {
            // 2.1 需要加载证书
            HttpClientBuilder httpClientBuilder = createHttpClientBuilder(apiCert, mchId);

            // The client and the response are both closed when the block ends, so every keyed call
            // sets up a fresh TLS client and no client outlives the call.
            try (CloseableHttpClient httpClientWithSSLContext = httpClientBuilder.build();
                    CloseableHttpResponse httpResponse = httpClientWithSSLContext
                    .execute(createHttpPost(url, requestStr))) {
                result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
                HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
                return result;
            } catch (Exception e) {
                LOGGER.error("微信支付请求失败了:url={}, requestStr={}", url, requestStr, e);
                throw new BizException("微信支付请求失败了");
            }
        } else {
            // 2.2 不需要加载证书,直接使用单例httpClient
            try (CloseableHttpResponse httpResponse = httpClient.execute(createHttpPost(url, requestStr))) {
                result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
                HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
                return result;
            } catch (Exception e) {
                LOGGER.error("微信支付请求失败:url={}, requestStr={}", url, requestStr, e);
                throw new BizException("微信支付请求失败");
            }
        }

    }


    @Override
    public String get(String url) throws BizException {
        if (StringUtils.isBlank(url)) {
            throw new BizException("url must not be null");
        }
        HttpRequestLog.logUrl("[action wechat] [tag request] [url=" + url + "]");
        String result;
        try (CloseableHttpResponse httpResponse = httpClient.execute(createHttpGet(url))) {
            result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
            HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
            return result;
        } catch (Exception e) {
            LOGGER.error("微信请求失败：url={}", url, e);
            throw new BizException("微信请求失败");
        }

    }

    private HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }


    private HttpPost createHttpPost(String url, String requestStr) {
        HttpPost httpPost = new HttpPost(url);
        // 设置POST参数
        httpPost.setEntity(new StringEntity(requestStr, CHARSET));
        // The StringEntity encodes the body as UTF-8, and the added header declares it as XML.
        httpPost.addHeader("Content-Type", "text/xml");
        return httpPost;
    }

    private SSLContext getSSLContext(String apiCert, String mchId) throws BizException {
        // 加载证书,以mchId作为证书密码
        try {
            // The certificate string is turned into bytes with the platform default charset and
            // read as a PKCS12 keystore; mchId is used both as the keystore password and as the
            // key password in loadKeyMaterial.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = mchId.toCharArray();
            keyStore.load(new ByteArrayInputStream(apiCert.getBytes()), password);
            return SSLContexts.custom().loadKeyMaterial(keyStore, password).build();
        } catch (Exception e) {
            LOGGER.error("获取SSLContext出错, mchId={}", mchId);
            throw new BizException("获取SSLContext出错");
        }
    }

    private HttpClientBuilder createHttpClientBuilder(String apiCert, String mchId) throws BizException {
        // With automatic retries off, the client never sends a failed POST a second time; cookies
        // are not kept, and proxy and TLS settings come from JVM system properties.
        return HttpClients.custom().disableAutomaticRetries().disableCookieManagement().useSystemProperties()
                .setSSLContext(getSSLContext(apiCert, mchId));
    }
}
