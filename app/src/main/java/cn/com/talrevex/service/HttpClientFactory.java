/*
 * Builds the application's Apache HttpClient beans: six async clients that the container starts
 * and closes, and two blocking clients that it closes. The request clients share 30 s connect, 3 s
 * pool-wait and 16 s socket timeouts and differ only in their total connection cap. The two notify
 * clients use a 10 s connect and 5 s socket timeout. Every client caps each route at 500
 * connections and gets its keep-alive fallback from getKeepAliveStrategy. Beans are looked up by
 * name; HttpAsyncClientPool injects three of them.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.config.PaymentHttpRequestConfig;

import javax.annotation.Resource;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);
    /**
     * 连接建立的超时时间
     */
    public static final int CONNECT_TIMEOUT = 30000;
    /**
     * 从连接池借连接的超时时间
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    /**
     * KEEPALIVE的超时时间
     */
    public static final int KEEPALIVE_TIMEOUT = 5000;
    /**
     * 接收数据超时时间
     */
    public static final int SOCKET_TIMEOUT = 16000;
    /**
     * 最大连接数(包括使用中和空闲的)
     */
    public static final int MAX_CONNECT = 6000;
    /**
     * 每个路由的最大连接数(使用中的和空闲的)
     */
    public static final int MAX_ROUTE_CONNECT = 500;
    /**
     * Notify-only values in milliseconds: 10 s to connect, a 5 s keep-alive fallback and a 5 s
     * read timeout. Only the two notify clients use them.
     */
    public static final int NOTIFY_CONNECT_TIMEOUT = 10000;
    public static final int NOTIFY_KEEPALIVE_TIMEOUT = 5000;
    public static final int NOTIFY_SOCKET_TIMEOUT = 5000;

    @Resource
    private PaymentHttpRequestConfig paymentHttpRequestConfig;

    /**
     * initMethod start is required because an async client cannot execute requests until its I/O
     * reactor is running; close releases the reactor and the pool. HttpAsyncClientPool uses this
     * bean for ordinary submissions.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "httpAsyncClient")
    public CloseableHttpAsyncClient httpAsyncClient() {

        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();

        // The total is 6000 with 500 per route, so a single host can hold at most 500 of the 6000
        // connections.
        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(MAX_CONNECT).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("HttpAsyncClientPool started");
        return httpClient;
    }

    /**
     * Same timeouts as httpAsyncClient but a total of only 1000 connections; HttpAsyncClientPool
     * sends the requests it drains from latterQueue through it.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "slowHttpAsyncClient")
    public CloseableHttpAsyncClient slowHttpAsyncClient() {

        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();

        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(1000).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("slowHttpAsyncClient started");
        return httpClient;
    }

    /**
     * Total of 3000 connections; HttpAsyncClientPool picks it when submit is called with isVirtual
     * true.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "virtualHttpAsyncClient")
    public CloseableHttpAsyncClient virtualHttpAsyncClient() {

        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();

        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(3000).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("virtualHttpAsyncClient started");
        return httpClient;
    }

    /**
     * Same timeouts, at most 1000 connections in total; HttpAsyncClientPool.submit uses it for
     * RequestTypeEnum.ADD_CREDITS.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "addHttpAsyncClient")
    public CloseableHttpAsyncClient addHttpAsyncClient() {

        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();

        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(1000).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("addHttpAsyncClient started");
        return httpClient;
    }

    /**
     * 回调处理专用的HttpClient
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "httpAsyncNotifyClient")
    public CloseableHttpAsyncClient httpAsyncNotifyClient() {
        // Compared with the request clients, the notify client connects within 10 s instead of 30
        // s and reads within 5 s instead of 16 s.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(NOTIFY_CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(NOTIFY_SOCKET_TIMEOUT).build();

        // Passing true selects the notify keep-alive fallback, NOTIFY_KEEPALIVE_TIMEOUT.
        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(MAX_CONNECT).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(true))
                .build();
        log.info("httpAsyncNotifyClient started");
        return httpClient;
    }

    /**
     * Same settings as httpAsyncNotifyClient except for a total cap of 1000 connections.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "slowHttpAsyncNotifyClient")
    public CloseableHttpAsyncClient slowHttpAsyncNotifyClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(NOTIFY_CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(NOTIFY_SOCKET_TIMEOUT).build();

        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(1000).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(true))
                .build();
        log.info("slowHttpAsyncNotifyClient started");
        return httpClient;
    }


    /**
     * Blocking client for the synchronous partner calls, with the request clients' timeouts.
     */
    @Bean(destroyMethod = "close", name = "httpClient")
    public CloseableHttpClient httpClient() {
        // Uses the same configuration as httpAsyncClient. A blocking client is usable as soon as
        // it is built, so this bean declares only a destroyMethod.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();

        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config)
                .setMaxConnTotal(MAX_CONNECT).setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("httpClient started");
        return httpClient;
    }

    @Bean(destroyMethod = "close", name = "wxPayHttpClient")
    public CloseableHttpClient wxPayHttpClient() {

        // The payment timeouts and the total cap are read once, when the bean is created; later
        // changes to PaymentHttpRequestConfig do not reach this client.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(paymentHttpRequestConfig.getWxPayConnectionTimeout())
                .setConnectionRequestTimeout(paymentHttpRequestConfig.getWxPayConnectionRequestTimeout())
                .setSocketTimeout(paymentHttpRequestConfig.getWxPayHttpTimeout()).build();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .setMaxConnTotal(paymentHttpRequestConfig.getWxPayMaxConnection())
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy(false))
                .build();
        log.info("wxPayHttpClient started");
        return httpClient;
    }


    /**
     * The default strategy returns the Keep-Alive header's timeout in milliseconds, or -1 when the
     * server sends none. Only -1 is replaced by the fallback. For example, "Keep-Alive:
     * timeout=30" keeps 30000 ms, while no header gives 5000 ms for either flag.
     */
    private static DefaultConnectionKeepAliveStrategy getKeepAliveStrategy(final boolean isNotification) {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long duration = super.getKeepAliveDuration(response, context);
                if (duration == -1) {
                    if (isNotification) {
                        return NOTIFY_KEEPALIVE_TIMEOUT;
                    }
                    return KEEPALIVE_TIMEOUT;
                }
                return duration;
            }
        };
    }
}
