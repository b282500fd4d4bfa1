/*
 * Builds two Spring-managed async HTTP clients for calls to the bank, named wjrcbHttpAsyncClient
 * and wjrcbHttpAsyncNotifyClient, with identical settings. Each bean method gets its own
 * connection pool from getConnectionManager, which registers plain HTTP and a TLS strategy. The
 * TLS strategy uses getSSLContext's mutual-TLS context, built from Base64-encoded JKS key and
 * trust stores held in WjrcbConfig. If that context cannot be built, bean creation fails with an
 * IllegalStateException. The keep-alive strategy falls back to five seconds when a response names
 * no duration.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.WjrcbConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(WjrcbConfig.class)
public class WjrcbHttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(WjrcbHttpClientFactory.class);

    /**
     * Read only by getSSLContext, which the bean methods reach through getConnectionManager when
     * the container creates the beans.
     */
    @Autowired
    private WjrcbConfig wjrcbConfig;

    // 请求连接超时
    private static final int CONNECT_TIMEOUT = 10000;
    // 从连接池获取连接的超时毫秒数
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    // 响应未指定时的默认保持连接毫秒数
    private static final int KEEPALIVE_TIMEOUT = 5000;
    // 请求等待响应毫秒数
    private static final int SOCKET_TIMEOUT = 10000;
    // 最大并发数
    private static final int MAX_CONNECT = 30;
    // 每个路由最大连接数
    private static final int MAX_ROUTE_CONNECT = 30;

    /**
     * The container calls start after creation, so injected clients already have their I/O reactor
     * running; close releases the reactor and the pool on shutdown.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "wjrcbHttpAsyncClient")
    public CloseableHttpAsyncClient wjrcbHttpAsyncClient() {

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // 创建httpClient
        return HttpAsyncClients.custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(config)
                .setMaxConnTotal(MAX_CONNECT)
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();
    }

    /**
     * Same settings as wjrcbHttpAsyncClient, but getConnectionManager builds a new manager, so
     * this client has its own 30-connection pool and traffic on one client cannot use up the
     * other's connections.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "wjrcbHttpAsyncNotifyClient")
    public CloseableHttpAsyncClient wjrcbHttpAsyncNotifyClient() {

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // 创建httpClient
        return HttpAsyncClients.custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(config)
                .setMaxConnTotal(MAX_CONNECT)
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();
    }

    /**
     * Each call creates a new I/O reactor and pool; nothing is shared between the two clients.
     */
    private PoolingNHttpClientConnectionManager getConnectionManager() {
        try {
            SSLContext sslContext = getSSLContext();
            // getSSLContext returns null instead of throwing when any step fails, so the failure
            // is turned into an exception here.
            if (sslContext == null) {
                throw new BizException("getConnectionManager failed, sslContext is null!!!");
            }
            SSLIOSessionStrategy sslioSessionStrategy = new SSLIOSessionStrategy(sslContext);
            // Only the http and https schemes are registered; https connections run TLS with the
            // client certificate. The reactor constructor can throw, which the catch below also
            // handles.
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor(), RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE).register("https", sslioSessionStrategy).build());
            // 连接池大小设在连接管理器上：builder的setMaxConnTotal/setMaxConnPerRoute只在没有连接管理器时生效
            connectionManager.setMaxTotal(MAX_CONNECT);
            connectionManager.setDefaultMaxPerRoute(MAX_ROUTE_CONNECT);
            return connectionManager;
        } catch (Exception e) {
            // Both the null-context BizException and reactor creation errors end up wrapped in the
            // same IllegalStateException.
            log.warn("", e);
            // 没有客户端证书与信任库不能请求银行，bean创建失败
            throw new IllegalStateException("wjrcb connection manager", e);
        }
    }

    /**
     * Any failure, such as invalid Base64, a null config value, a wrong password or a non-JKS
     * store, is logged and turns into a null result.
     */
    private SSLContext getSSLContext() {
        try {
            final InputStream keyStoreValue = new ByteArrayInputStream(Base64.getDecoder().decode(wjrcbConfig.getKeyStoreValue()));
            try {
                final InputStream trustStoreValue = new ByteArrayInputStream(Base64.getDecoder().decode(wjrcbConfig.getTrustStoreValue()));
                try {
                    KeyStore keyStore = KeyStore.getInstance("jks");
                    // The same key store password both loads the store and unlocks the private
                    // key, so the key entry's password must equal the store password.
                    keyStore.load(keyStoreValue, wjrcbConfig.getKeyStorePassword().toCharArray());

                    KeyStore trustStore = KeyStore.getInstance("jks");
                    trustStore.load(trustStoreValue, wjrcbConfig.getTrustStorePassword().toCharArray());

                    // 只信任信任库中的证书
                    return SSLContexts.custom().loadKeyMaterial(keyStore, wjrcbConfig.getKeyStorePassword().toCharArray()).loadTrustMaterial(trustStore, null).build();
                } finally {
                    if (trustStoreValue != null) {
                        trustStoreValue.close();
                    }
                }
            } finally {
                if (keyStoreValue != null) {
                    keyStoreValue.close();
                }
            }
        } catch (Exception e) {
            log.warn("", e);
        }
        // Reached only after an exception was caught and logged above.
        return null;
    }


    /**
     * Returns a new strategy object on every call, one per client.
     */
    private static DefaultConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {

            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // The parent class reads the timeout parameter of the response's Keep-Alive header
                // and returns -1 when none is given. For example, "Keep-Alive: timeout=20" gives
                // 20000 ms, while a response with no such header gives 5000 ms.
                long duration = super.getKeepAliveDuration(response, context);
                if (duration == -1) {
                    return KEEPALIVE_TIMEOUT;
                }
                return duration;
            }

        };
    }

}
