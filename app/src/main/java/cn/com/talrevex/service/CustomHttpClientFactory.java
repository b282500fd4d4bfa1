/*
 * Builds five Spring-managed HTTP clients. Three are asynchronous clients, for general calls,
 * callback notifications and slow calls with a 20000 ms socket timeout. Each of these gets its own
 * pool from getConnectionManager, which accepts https servers only against the CiticBankConfig
 * trust store. The hsbcHttpAsyncClient and the blocking shotKeepAliveHttpClient pass no connection
 * manager, so their builders create default pools of 3000 total and 500 per route. When the server
 * sends no keep-alive timeout, the blocking client drops idle connections after 3000 ms, while the
 * others wait 5000 ms.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.CiticBankConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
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
@EnableConfigurationProperties(CiticBankConfig.class)
public class CustomHttpClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomHttpClientFactory.class);

    /**
     * This supplies the Base64 trust store and its password, which getSSLContext reads each time
     * one of the three pooled async clients is built.
     */
    @Autowired
    private CiticBankConfig citicBankConfig;

    /** 连接超时时间 */
    private static final int CONNECT_TIMEOUT = 10000;

    /** 默认请求超时时间。若这个con_request_timeout时间没有获取到一个可用连接，那么会抛ConnectionPoolTimeoutException异常 */
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;

    /** 空闲等待连接的时间，连接池中的一个连接有多长时间没有被使用了，也会被断开。 */
    private static final int KEEPALIVE_TIMEOUT = 5000;

    /** keepalive很短的超时时间 */
    private static final int SHOT_KEEPALIVE_TIMEOUT = 3000;

    /** socket超时时间 */
    private static final int SOCKET_TIMEOUT = 10000;

    /** 同一时间最大连接数 */
    private static final int MAX_CONNECT = 300;

    /** 同一HttpRoute最大连接数 */
    private static final int MAX_ROUTE_CONNECT = 20;

    /**
     * Spring calls start so the client can execute requests, and calls close on shutdown to
     * release the reactor and connections.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "citicBankHttpAsyncClient")
    public CloseableHttpAsyncClient citicBankHttpAsyncClient() {
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(CONNECT_TIMEOUT)
                //设置请求超时时间
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // A null from getConnectionManager makes the builder create its own pool, and only then do
        // the size limits below apply.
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

    /**
     * 回调通知使用的HttpAsyncClient
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "citicBankHttpAsyncNotifyClient")
    public CloseableHttpAsyncClient citicBankHttpAsyncNotifyClient() {
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(CONNECT_TIMEOUT)
                //设置请求超时时间
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // getConnectionManager is called again here, so notification traffic uses a separate pool
        // from the client above.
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

    /**
     * socket超时时间为20秒的HttpAsyncClient
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "ctsHttpAsyncClient")
    public CloseableHttpAsyncClient ctsHttpAsyncClient() {
        // This matches the general client except for the socket timeout, which tolerates 20000 ms
        // of silence on a connection before failing instead of 10000.
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(CONNECT_TIMEOUT)
                //设置请求超时时间
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                .setSocketTimeout(20000)
                .build();
        // This client also gets its own pool, with the same 300 total and 20 per route limits as
        // the other pooled clients.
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

    /**
     * 使用默认连接池管理的HttpAsyncClient
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "hsbcHttpAsyncClient")
    public CloseableHttpAsyncClient hsbcHttpAsyncClient() {
        // A request may wait 10000 ms here for a pooled connection, compared with 3000 ms for the
        // clients above.
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(10000)
                //设置请求超时时间
                .setConnectionRequestTimeout(10000)
                .setSocketTimeout(10000)
                .build();
        // No connection manager is given, so the builder creates the pool itself and applies the
        // 3000 total and 500 per route limits set here.
        return HttpAsyncClients.custom()
                // 设置默认请求配置
                .setDefaultRequestConfig(config)
                //设置最大连接多数
                .setMaxConnTotal(3000)
                //设置每个路由的最大连接数
                .setMaxConnPerRoute(500)
                //设置保持连接策略
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();
    }

    /**
     * shotKeepAliveHttpClient专为短keepAlive接口使用
     */
    @Bean(destroyMethod = "close", name = "shotKeepAliveHttpClient")
    public CloseableHttpClient shotKeepAliveHttpClient() {
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(10000)
                //设置请求超时时间
                .setConnectionRequestTimeout(10000)
                .setSocketTimeout(10000)
                .build();
        // A blocking client is ready as soon as it is built and has no start method, which is why
        // its bean declares only a destroy method.
        return HttpClients.custom()
                // 设置默认请求配置
                .setDefaultRequestConfig(config)
                //设置最大连接多数
                .setMaxConnTotal(3000)
                //设置每个路由的最大连接数
                .setMaxConnPerRoute(500)
                //设置保持连接策略
                .setKeepAliveStrategy(getShotKeepAliveStrategy())
                .build();
    }

    private PoolingNHttpClientConnectionManager getConnectionManager() {
        try {
            SSLContext sslContext = getSSLContext();
            if (sslContext == null) {
                // This is thrown inside the try, so the catch logs it and the method returns null.
                throw new BizException("getConnectionManager failed, sslContext is null!!!");
            }
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(
                    new DefaultConnectingIOReactor(), RegistryBuilder.<SchemeIOSessionStrategy>create()
                    .register("http", NoopIOSessionStrategy.INSTANCE)
                    .register("https", new SSLIOSessionStrategy(sslContext))
                    .build());
            // 连接池大小设在连接管理器上：builder的setMaxConnTotal/setMaxConnPerRoute只在没有连接管理器时生效
            connectionManager.setMaxTotal(MAX_CONNECT);
            // With 300 total and 20 per route, the pool is full once 15 routes each hold 20
            // connections.
            connectionManager.setDefaultMaxPerRoute(MAX_ROUTE_CONNECT);
            return connectionManager;
        } catch (Exception e) {
            LOGGER.warn("", e);
        }
        // This is reached only after a logged exception, and the builder then falls back to its
        // own pool.
        return null;
    }

    private SSLContext getSSLContext() {
        // The config value is the Base64 text of a JKS trust store file, and try-with-resources
        // closes the stream on every path.
        try(InputStream inputStream = new ByteArrayInputStream(Base64.decodeBase64(citicBankConfig.getCaCertBase64()))) {
            KeyStore keyStore = KeyStore.getInstance("jks");
            // A wrong password or malformed bytes throws here, and the catch below handles it.
            keyStore.load(inputStream, citicBankConfig.getKeyStorePass().toCharArray());
            // A server certificate is accepted only if it chains to an entry in this store, since
            // the null strategy adds no further acceptance rule.
            return SSLContexts.custom().loadTrustMaterial(keyStore, null).build();
        }catch (Exception e){
            LOGGER.warn("", e);
        }
        // This is null after any failure, and getConnectionManager turns it into a logged failure
        // of its own.
        return null;
    }

    private static DefaultConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse httpResponse, HttpContext httpContext) {
                // The parent converts a Keep-Alive header's timeout from seconds to milliseconds,
                // so timeout=15 gives 15000. It returns -1 when there is none.
                long keepAlive = super.getKeepAliveDuration(httpResponse, httpContext);
                // A value of -1 would keep idle connections indefinitely, so a missing header caps
                // reuse at 5000 ms.
                if (keepAlive == -1) {
                    return KEEPALIVE_TIMEOUT;
                }
                return keepAlive;
            }
        };
    }

    /**
     * Only shotKeepAliveHttpClient uses this, and it differs from getKeepAliveStrategy only in its
     * fallback value.
     */
    private static DefaultConnectionKeepAliveStrategy getShotKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse httpResponse, HttpContext httpContext) {
                long keepAlive = super.getKeepAliveDuration(httpResponse, httpContext);
                // With no Keep-Alive timeout the connection is dropped after 3000 ms idle, while a
                // header value such as timeout=10 still gives 10000.
                if (keepAlive == -1) {
                    return SHOT_KEEPALIVE_TIMEOUT;
                }
                return keepAlive;
            }
        };
    }

}
