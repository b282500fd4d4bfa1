/*
 * Builds one Spring-managed asynchronous HTTP client named cgbHttpAsyncClient, which the container
 * starts and closes. The bean method combines three things: a request config of timeouts, a pooled
 * non-blocking connection manager from getConnectionManager, and a keep-alive strategy from
 * getKeepAliveStrategy. The connection manager uses getSSLContext for https, which relies on the
 * JVM's default certificates, and sends plain http without TLS. All timeouts here are in
 * milliseconds.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CgbHttpClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(CgbHttpClientFactory.class);
    /** 连接超时时间 */
    private static final int CONNECT_TIMEOUT = 10000;
    /** 默认请求超时时间。若这个con_request_timeout时间没有获取到一个可用连接，那么会抛ConnectionPoolTimeoutException异常 */
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    /** 空闲等待连接的时间，连接池中的一个连接有多长时间没有被使用了，也会被断开。 */
    private static final int KEEPALIVE_TIMEOUT = 5000;
    /** socket超时时间 */
    private static final int SOCKET_TIMEOUT = 10000;
    /** 同一时间最大连接数 */
    private static final int MAX_CONNECT = 100;
    /** 同一HttpRoute最大连接数 */
    private static final int MAX_ROUTE_CONNECT = 20;

    /**
     * Spring calls start after creating the client, because an async client cannot execute
     * requests until it is started. It calls close on shutdown to release the reactor threads and
     * pooled connections.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "cgbHttpAsyncClient")
    public CloseableHttpAsyncClient cgbHttpAsyncClient() {
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(CONNECT_TIMEOUT)
                //设置请求超时时间
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();

        // If getConnectionManager returns null, the builder creates its own pool, and only then do
        // the setMaxConnTotal and setMaxConnPerRoute values below take effect.
        return HttpAsyncClients.custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(config)
                //设置最大连接多数
                .setMaxConnTotal(MAX_CONNECT)
                //设置每个路由的最大连接数
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                //设置保持连接策略
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();
    }

    private PoolingNHttpClientConnectionManager getConnectionManager() {
        try {
            SSLContext sslContext = getSSLContext();
            if (sslContext == null) {
                // This is thrown inside the try, so the catch below logs it and the method returns
                // null instead of failing bean creation.
                throw new BizException("getConnectionManager failed, sslContext is null!!!");
            }
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(
                    new DefaultConnectingIOReactor(), RegistryBuilder.<SchemeIOSessionStrategy>create()
                    .register("http", NoopIOSessionStrategy.INSTANCE)
                    .register("https", new SSLIOSessionStrategy(sslContext))
                    .build());
            // 连接池大小设在连接管理器上：builder的setMaxConnTotal/setMaxConnPerRoute只在没有连接管理器时生效
            connectionManager.setMaxTotal(MAX_CONNECT);
            connectionManager.setDefaultMaxPerRoute(MAX_ROUTE_CONNECT);
            return connectionManager;
        } catch (Exception e) {
            LOGGER.warn("", e);
        }
        // Null is reached only after a logged exception, and the client builder then falls back to
        // its own connection manager.
        return null;
    }

    private SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the JVM's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
        } catch (Exception e) {
            LOGGER.error("获取SSLContext异常", e);
        }
        // This is null when TLS is unavailable or init fails, and the error has already been
        // logged.
        return sslContext;
    }

    private static DefaultConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse httpResponse, HttpContext httpContext) {
                // The parent reads the timeout parameter of a Keep-Alive response header and
                // converts seconds to milliseconds, so timeout=30 gives 30000. It returns -1 when
                // there is no such parameter.
                long keepAlive = super.getKeepAliveDuration(httpResponse, httpContext);
                if (keepAlive == -1) {
                    // A value of -1 would keep an idle connection indefinitely, so a missing
                    // header caps reuse at 5000 ms.
                    return KEEPALIVE_TIMEOUT;
                }
                return keepAlive;
            }
        };
    }

}
